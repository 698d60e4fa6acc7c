/*
 * Turns a camera FOV, given as four tangent bounds, into a cylindrical ProjectionSurface whose arc
 * covers up to 92% of the FOV's flat extent at distance 10. It then shifts the arc along z so its
 * middle sits at that distance. forFov fits the arc to a content aspect, and desktopForFov
 * rescales the 16:9 fit by logical width; both end in fromWidth, which rounds the arc angle down
 * to whole degrees. pointAt and intersect apply the z shift around the surface, and glslFunctions
 * emits shader versions of the same steps.
 */
package com.nortevo.arglass.tracking;

/**
 * Cylindrical immersive projection derived from a camera FOV, with its center shifted to the
 * default distance.
 */
public final class ImmersiveProjection {
    public static final float DEFAULT_DISTANCE = 10f;
    public static final float DEFAULT_FOV_PERCENT = 0.92f;

    private final ProjectionSurface geometry;
    private final float centerOffsetZ;

    private ImmersiveProjection(ProjectionSurface geometry) {
        this.geometry = geometry;
        // With radius 10.137 this is -0.137, so the arc's middle point, which the surface puts at
        // z = radius, lands at z = 10.
        centerOffsetZ = DEFAULT_DISTANCE - geometry.getDistance();
    }

    /**
     * All four FOV entries must be finite and both spans positive, else IllegalArgumentException.
     * Because the 1920 and 0.001 factors cancel, the width is fullWidth when the content is at
     * least as wide as the camera, else fullHeight times contentAspect.
     */
    public static ImmersiveProjection forFov(float contentAspect, float[] projectionFov) {
        if (!Float.isFinite(contentAspect) || contentAspect <= 0f
                || projectionFov == null || projectionFov.length < 4) {
            throw new IllegalArgumentException("Invalid content aspect/FOV");
        }
        for (int i = 0; i < 4; i++) {
            if (!Float.isFinite(projectionFov[i])) {
                throw new IllegalArgumentException("Nonfinite FOV");
            }
        }
        float cameraWidth = projectionFov[1] - projectionFov[0];
        float cameraHeight = projectionFov[2] - projectionFov[3];
        if (!(cameraWidth > 0f) || !(cameraHeight > 0f)) {
            throw new IllegalArgumentException("Invalid FOV tangent spans");
        }
        float cameraAspect = cameraWidth / cameraHeight;
        // Example: fov {-0.5, 0.5, 0.3, -0.3} gives spans 1 and 0.6 and cameraAspect 1.667. Here
        // fullHeight is 3 and fullWidth is 5, which become 5.52 and 9.2 after the 92% scaling.
        float fullHeight = cameraHeight * 0.5f * DEFAULT_DISTANCE;
        float fullWidth = cameraAspect * fullHeight;
        // Content is scaled against a 1920-unit reference width.
        fullWidth = fullWidth * 2f * DEFAULT_FOV_PERCENT;
        fullHeight = fullHeight * 2f * DEFAULT_FOV_PERCENT;
        // The 0.001 margin sends aspects within 0.001 of cameraAspect to the width-limited branch;
        // 16:9 content (1.778) takes it in the example, giving width 9.2.
        float width = contentAspect <= cameraAspect - 0.001f
                ? fullHeight / (1920f / contentAspect * 0.001f)
                : fullWidth / (1920f * 0.001f);
        width = width * 1920f / 1000f;
        return fromWidth(width, contentAspect);
    }

    /**
     * Builds the desktop projection: the 16:9 immersive width scaled by the logical width relative
     * to a 1920-pixel reference.
     */
    public static ImmersiveProjection desktopForFov(
            int logicalWidth, int logicalHeight, float[] projectionFov) {
        if (logicalWidth <= 0 || logicalHeight <= 0) {
            throw new IllegalArgumentException("Invalid logical desktop dimensions");
        }
        ImmersiveProjection immersive = forFov(1.777777777777778f, projectionFov);
        // The example FOV gives width 9.2, which a 2560x1440 desktop scales to 12.27, or 70 whole
        // degrees.
        float width = immersive.geometry.getWidth() * (logicalWidth / 1920f);
        return fromWidth(width, logicalWidth / (float) logicalHeight);
    }

    private static ImmersiveProjection fromWidth(float width, float aspect) {
        // The cast truncates to whole degrees, and the angle is rebuilt from them, so the radius
        // width/angle grows to keep the arc length. For example, width 9.2 gives 52 degrees, angle
        // 0.9076 and radius 10.137.
        int degrees = (int) (width / DEFAULT_DISTANCE * (float) (180.0 / Math.PI));
        float angle = degrees * (float) (Math.PI / 180f);
        // Widths below about 0.175 or from about 62.8 (2π times 10) upward fall outside 1 to 359
        // degrees.
        if (degrees < 1 || degrees >= 360) {
            throw new IllegalArgumentException("Unsupported immersive angle");
        }
        return new ImmersiveProjection(ProjectionSurface.cylinder(width / angle, angle, aspect));
    }

    public ProjectionSurface getGeometry() { return geometry; }

    /** Added to ProjectionSurface z coordinates to place immersive content. */
    public float getCenterOffsetZ() { return centerOffsetZ; }

    public void pointAt(float u, float v, float[] outXyz, int outOffset) {
        geometry.pointAt(u, v, outXyz, outOffset);
        outXyz[outOffset + 2] += centerOffsetZ;
    }

    public boolean intersect(
            float ox, float oy, float oz, float dx, float dy, float dz,
            float[] outUvT, int outOffset) {
        // Moving the ray origin by the opposite offset is equivalent to shifting the surface, so
        // u, v and t come back unchanged.
        return geometry.intersect(ox, oy, oz - centerOffsetZ, dx, dy, dz, outUvT, outOffset);
    }

    public static String glslFunctions() {
        // Where Java throws, the shader code returns vec4(0); the geometry vec4 is (radius, width,
        // height, angle), and arImmersiveHit treats a radius not above zero as a miss.
        return ProjectionSurface.glslFunctions() + """
vec4 arImmersiveGeometry(float aspect, vec4 fov) {
    float horizontal=fov.y-fov.x, vertical=fov.z-fov.w;
    if (!(aspect>0.0 && horizontal>0.0 && vertical>0.0)) return vec4(0);
    float cameraAspect=horizontal/vertical;
    float halfHeight=vertical*0.5*10.0;
    float fullWidth=(cameraAspect*halfHeight)*2.0*0.92;
    float fullHeight=(halfHeight*2.0)*0.92;
    float referenceHeight=1920.0/aspect;
    float scale=aspect<=cameraAspect-0.001
        ? fullHeight/(referenceHeight*0.001) : fullWidth/(1920.0*0.001);
    float width=1920.0*scale/1000.0;
    float degrees=trunc((width/10.0)*57.295780181884766);
    if (!(degrees>=1.0 && degrees<360.0)) return vec4(0);
    float angle=degrees*0.01745329238474369;
    return vec4(width/angle,width,width/aspect,angle);
}
vec3 arImmersiveHit(vec3 origin, vec3 ray, vec4 geometry) {
    if (!(geometry.x>0.0)) return vec3(0,0,-1);
    origin.z-=10.0-geometry.x;
    return arSurfaceHit(origin,ray,geometry);
}
vec4 arDesktopImmersiveGeometry(vec2 logicalSize, vec4 fov) {
    if (!(logicalSize.x>0.0 && logicalSize.y>0.0)) return vec4(0);
    float aspect=logicalSize.x/logicalSize.y;
    vec4 window=arImmersiveGeometry(16.0/9.0,fov);
    float width=window.y*(logicalSize.x/1920.0);
    float degrees=trunc((width/10.0)*57.295780181884766);
    if (!(aspect>0.0 && degrees>=1.0 && degrees<360.0)) return vec4(0);
    float angle=degrees*0.01745329238474369;
    return vec4(width/angle,width,width/aspect,angle);
}
vec3 arImmersivePoint(vec2 uv, vec4 geometry) {
    vec3 p=arSurfacePoint(uv,geometry);
    p.z+=10.0-geometry.x;
    return p;
}
""";
    }
}
