package com.welvodor.babelrising3dfreemium;

/** The game's push service under the name the GCM receiver starts: "<app package>.GCMIntentService". */
public class GCMIntentService extends com.welvodor.babelrising3d.GCMIntentService {
}
