/*
 * Extension point asked, when a release-type deposit application is audited, whether the release
 * bill is pushed automatically. The first answer decides; no answer means yes.
 */
package kd.sdk.tmc.cim.extpoint;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReleaseApplyAutoReleaseSDKService {

    /** Whether the audited application pushes its release bill; null is not a valid answer. */
    Boolean isAutoRelease(DynamicObject apply);
}
