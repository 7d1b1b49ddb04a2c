/*
 * Inherits the present and name interface filtering as a concrete, non-abstract processor.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

public class PhysicalInterfaceFilterProcessor extends InterfaceFilterProcessor{}
