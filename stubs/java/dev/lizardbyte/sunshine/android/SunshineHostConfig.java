// Stand-in for the Sunshine Android host library's SunshineHostConfig and its Builder.
package dev.lizardbyte.sunshine.android;

import java.io.File;

public final class SunshineHostConfig {
    final File stateDir;
    final String hostName;
    final boolean enableHevc;
    final boolean enableAudio;

    private SunshineHostConfig(Builder builder) {
        stateDir = builder.stateDir;
        hostName = builder.hostName;
        enableHevc = builder.enableHevc;
        enableAudio = builder.enableAudio;
    }

    public static final class Builder {
        private final File stateDir;
        private String hostName = "Sunshine";
        private boolean enableHevc;
        private boolean enableAudio = true;

        public Builder(File stateDir) {
            this.stateDir = stateDir;
        }

        public Builder setHostName(String hostName) {
            this.hostName = hostName;
            return this;
        }

        public Builder setEnableHevc(boolean enableHevc) {
            this.enableHevc = enableHevc;
            return this;
        }

        public Builder setEnableAudio(boolean enableAudio) {
            this.enableAudio = enableAudio;
            return this;
        }

        public SunshineHostConfig build() {
            return new SunshineHostConfig(this);
        }
    }
}
