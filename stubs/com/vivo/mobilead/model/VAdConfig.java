// Stand-in for vivo's ad SDK, which no registry serves: only what VivoManager calls.
package com.vivo.mobilead.model;

// The stand-in keeps only the media id: it has no debug mode and asks the controller nothing.
public class VAdConfig {

    private String mediaId;

    public String getMediaId() {
        return mediaId;
    }

    public static class Builder {

        private final VAdConfig config = new VAdConfig();

        public Builder setMediaId(String mediaId) {
            config.mediaId = mediaId;
            return this;
        }

        public Builder setDebug(boolean debug) {
            return this;
        }

        public Builder setCustomController(VCustomController customController) {
            return this;
        }

        public VAdConfig build() {
            return config;
        }
    }
}
