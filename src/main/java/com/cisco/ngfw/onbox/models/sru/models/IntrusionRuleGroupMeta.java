/*
 * Holds a rule group together with a count and an include flag, all set through the generated
 * all-arguments constructor.
 */
package com.cisco.ngfw.onbox.models.sru.models;

import com.cisco.ngfw.onbox.annotations.ApiViewerIgnore;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@ApiViewerIgnore
@AllArgsConstructor
@Getter
@Setter
public class IntrusionRuleGroupMeta {
    private Long count;

    private boolean include;

    private IntrusionRuleGroup intrusionRuleGroup;
}
