/*
 * Jackson module that attaches custom serializers for ApplicationFilter,
 * ApplicationFilterCondition and Application, and a custom deserializer for EmbeddedAppFilter, to
 * any ObjectMapper that registers it.
 */
package com.cisco.ngfw.onbox.backend.pjb;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.ApplicationFilterConditionSerializer;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.ApplicationFilterSerializer;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.ApplicationSerializer;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.EmbeddedAppFilterDeserializer;
import com.cisco.ngfw.onbox.models.Application;
import com.cisco.ngfw.onbox.models.ApplicationFilter;
import com.cisco.ngfw.onbox.models.ApplicationFilterCondition;
import com.cisco.ngfw.onbox.models.EmbeddedAppFilter;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.module.SimpleModule;

public class PJBSimpleModule extends SimpleModule {

  public PJBSimpleModule() {
    super("SimpleModule", new Version(1, 0, 0, "snapshotInfo", "groupId", "artifactId"));
  }

  @Override
  public void setupModule(Module.SetupContext context) {
    // The handlers are added before super.setupModule, because the base class hands its collected
    // serializers and deserializers to the mapper in that call; anything added afterwards would
    // not be registered.
    addSerializer(ApplicationFilter.class, new ApplicationFilterSerializer());
    addSerializer(ApplicationFilterCondition.class, new ApplicationFilterConditionSerializer());
    addSerializer(Application.class, new ApplicationSerializer());

    addDeserializer(EmbeddedAppFilter.class, new EmbeddedAppFilterDeserializer());

    super.setupModule(context);
  }

}
