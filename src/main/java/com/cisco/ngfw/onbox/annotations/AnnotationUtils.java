/*
 * Answers, through runtime reflection, whether a class or field is excluded from or included in
 * the generated API viewer output. Exclusion is either unconditional through ApiViewerIgnore or
 * limited to listed file types through ApiViewerIgnoreFor, and the file-type overloads check the
 * unconditional form first. Inclusion and postscript checks read ApiViewerModel.
 */
package com.cisco.ngfw.onbox.annotations;

import com.cisco.ngfw.onbox.apiviewer.ApiviewerFileType;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Utility class providing common helper functions related to the Annotation
 * used by the Api Viewer Doc Generation service.
 *
 */
public class AnnotationUtils
{
    public static boolean isExplicitExcluded(Class<?> clazz)
    {
        return clazz.isAnnotationPresent(ApiViewerIgnore.class);
    }

    public static boolean isExplicitExcluded(Field field)
    {
        return field.isAnnotationPresent(ApiViewerIgnore.class);
    }

    /**
     * True if ApiViewerIgnore is present, or if ApiViewerIgnoreFor lists this file type; an empty
     * ApiViewerIgnoreFor list excludes nothing.
     */
    public static boolean isExplicitExcluded(Class<?> clazz, ApiviewerFileType apiviewerFileType)
    {
        return isExplicitExcluded(clazz) ||
                (clazz.isAnnotationPresent(ApiViewerIgnoreFor.class) &&
                        Arrays.asList(clazz.getAnnotation(ApiViewerIgnoreFor.class).value()).contains(apiviewerFileType));
    }

    public static boolean isExplicitExcluded(Field field, ApiviewerFileType apiviewerFileType)
    {
        return isExplicitExcluded(field) ||
                (field.isAnnotationPresent(ApiViewerIgnoreFor.class) &&
                        Arrays.asList(field.getAnnotation(ApiViewerIgnoreFor.class).value()).contains(apiviewerFileType));
    }

    public static boolean isExplicitIncluded(Class<?> clazz)
    {
        return clazz.isAnnotationPresent(ApiViewerModel.class);
    }

    public static boolean isExplicitIncluded(Field field)
    {
        return field.isAnnotationPresent(ApiViewerModel.class);
    }

    /**
     * A null class gives false; otherwise the class must carry ApiViewerModel and its postscripts
     * must contain an equal string, so a class without the annotation never matches.
     */
    public static boolean hasPostscript(Class<?> clazz, String postscript)
    {
        if (clazz == null)
            return false;

        return clazz.isAnnotationPresent(ApiViewerModel.class) &&
            Arrays.asList(clazz.getAnnotation(ApiViewerModel.class).postscripts()).contains(postscript);
    }
}
