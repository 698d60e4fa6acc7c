// Stand-in for Moonlight's com.limelight.nvstream.StreamConfiguration and its Builder: holds the
// values a stream is asked for.
package com.limelight.nvstream;

import com.limelight.nvstream.http.NvApp;

public class StreamConfiguration {
    public static final int STREAM_CFG_AUTO = 2;

    NvApp app;
    int width;
    int height;
    int launchRefreshRate;
    int refreshRate;
    int bitrate;
    boolean sops;
    int maxPacketSize;
    int remote;
    int supportedVideoFormats;
    int clientRefreshRateX100;
    int audioConfiguration;
    int colorSpace;
    int colorRange;

    public static class Builder {
        private final StreamConfiguration config = new StreamConfiguration();

        public Builder setApp(NvApp app) { config.app = app; return this; }
        public Builder setResolution(int width, int height) { config.width = width; config.height = height; return this; }
        public Builder setLaunchRefreshRate(int refreshRate) { config.launchRefreshRate = refreshRate; return this; }
        public Builder setRefreshRate(int refreshRate) { config.refreshRate = refreshRate; return this; }
        public Builder setBitrate(int bitrate) { config.bitrate = bitrate; return this; }
        public Builder setEnableSops(boolean enable) { config.sops = enable; return this; }
        public Builder setMaxPacketSize(int size) { config.maxPacketSize = size; return this; }
        public Builder setRemoteConfiguration(int remote) { config.remote = remote; return this; }
        public Builder setSupportedVideoFormats(int formats) { config.supportedVideoFormats = formats; return this; }
        public Builder setClientRefreshRateX100(int rate) { config.clientRefreshRateX100 = rate; return this; }
        public Builder setAudioConfiguration(int audioConfiguration) { config.audioConfiguration = audioConfiguration; return this; }
        public Builder setColorSpace(int colorSpace) { config.colorSpace = colorSpace; return this; }
        public Builder setColorRange(int colorRange) { config.colorRange = colorRange; return this; }

        public StreamConfiguration build() {
            return config;
        }
    }
}
