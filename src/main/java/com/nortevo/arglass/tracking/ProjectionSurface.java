/*
 * Describes either a flat rectangle at a fixed z or a cylinder arc centered on the +z axis, with
 * angle 0 marking the plane. pointAt maps UV in [0,1] to a 3D point, and intersect maps a ray back
 * to UV plus ray distance. writeParameters packs the four fields in the vec4 layout that the GLSL
 * from glslFunctions reads.
 */
package com.nortevo.arglass.tracking;

public final class ProjectionSurface {
    /**
     * Minimum dz for a plane hit, and minimum accepted ray distance t.
     */
    private static final float EPSILON = 1.0e-6f;

    private final float distance;
    private final float width;
    private final float height;
    private final float angle;

    /**
     * Distance, width and height are always finite and positive; angle comes from the factories,
     * either 0 for a plane or a value in (0, 2π) for a cylinder.
     */
    private ProjectionSurface(float distance, float width, float height, float angle) {
        positive(distance, "distance/radius");
        positive(width, "width");
        positive(height, "height");
        this.distance = distance;
        this.width = width;
        this.height = height;
        this.angle = angle;
    }

    public static ProjectionSurface plane(float distance, float width, float height) {
        return new ProjectionSurface(distance, width, height, 0f);
    }

    public static ProjectionSurface cylinder(float radius, float angleRadians, float aspect) {
        positive(radius, "radius");
        positive(aspect, "aspect");
        if (!Float.isFinite(angleRadians) || angleRadians <= 0f
                || angleRadians >= Math.PI * 2.0) {
            throw new IllegalArgumentException("angleRadians must be between 0 and 2*pi");
        }
        // Example: radius 10.137, angle 0.9076 and aspect 16/9 give width 9.2 and height 5.175.
        float width = radius * angleRadians;
        return new ProjectionSurface(radius, width, width / aspect, angleRadians);
    }

    public boolean isCylinder() { return angle != 0f; }
    public float getDistance() { return distance; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public float getAngleRadians() { return angle; }

    /** Packs {distance, width, height, angle} for arSurfacePoint/arSurfaceHit. */
    public void writeParameters(float[] out, int offset) {
        range(out, offset, 4);
        out[offset] = distance;
        out[offset + 1] = width;
        out[offset + 2] = height;
        out[offset + 3] = angle;
    }

    /** Writes the surface point for (u, v) into outXyz[outOffset..outOffset+2]. */
    public void pointAt(float u, float v, float[] outXyz, int outOffset) {
        range(outXyz, outOffset, 3);
        if (!Float.isFinite(u) || !Float.isFinite(v) || u < 0f || u > 1f || v < 0f || v > 1f) {
            throw new IllegalArgumentException("UV must be in [0,1]");
        }
        // At u = 0.5, theta is 0 and the point is straight ahead at (0, y, distance); on a plane,
        // x is linear in u and z stays fixed.
        double theta = ((double) u - 0.5) * angle;
        outXyz[outOffset] = isCylinder()
                ? (float) (distance * Math.sin(theta)) : (u - 0.5f) * width;
        outXyz[outOffset + 1] = (v - 0.5f) * height;
        outXyz[outOffset + 2] = isCylinder() ? (float) (distance * Math.cos(theta)) : distance;
    }

    /** Writes UV plus ray-t into outUvT[outOffset..outOffset+2]. */
    public boolean intersect(
            float ox, float oy, float oz, float dx, float dy, float dz,
            float[] outUvT, int outOffset) {
        range(outUvT, outOffset, 3);
        if (!Float.isFinite(ox) || !Float.isFinite(oy) || !Float.isFinite(oz)
                || !Float.isFinite(dx) || !Float.isFinite(dy) || !Float.isFinite(dz)) {
            return false;
        }
        double t;
        double x;
        double y;
        if (!isCylinder()) {
            // Rays parallel to the plane or pointing toward -z miss.
            if (dz <= EPSILON) return false;
            t = (double) (distance - oz) / dz;
            x = ox + dx * t;
            y = oy + dy * t;
        } else {
            // Only the xz components enter the circle equation, so a ray along y misses. b is half
            // the linear term, hence b squared minus a times c.
            double a = (double) dx * dx + (double) dz * dz;
            if (a <= 1.0e-12f) return false;
            double b = (double) ox * dx + (double) oz * dz;
            double c = (double) ox * ox + (double) oz * oz - (double) distance * distance;
            double discriminant = b * b - a * c;
            if (discriminant <= 0.0) return false;
            double root = Math.sqrt(discriminant);
            // The larger root is the far crossing, which is the one ahead from an origin inside
            // the cylinder; origin 0 with direction (0,0,1) and radius 10.137 gives t = 10.137.
            t = (-b + root) / a;
            x = ox + dx * t;
            y = oy + dy * t;
            // Converts x to arc length from the +z axis, so u matches pointAt.
            x = Math.atan2(x, (double) oz + dz * t) * width / angle;
        }

        double u = x / width + 0.5;
        double v = y / height + 0.5;
        // A hit behind or too close to the origin, or outside the UV rectangle, returns false
        // without writing outUvT.
        if (!(t > EPSILON) || !Double.isFinite(t)
                || u < 0.0 || u > 1.0 || v < 0.0 || v > 1.0) return false;
        outUvT[outOffset] = (float) u;
        outUvT[outOffset + 1] = (float) v;
        outUvT[outOffset + 2] = (float) t;
        return true;
    }

    public static String glslFunctions() {
        // A miss in the shader code comes back as (0,0,-1), and its negative t marks it.
        return """
vec3 arSurfacePoint(vec2 uv, vec4 g) {
    float theta = (uv.x - 0.5) * g.w;
    return g.w == 0.0 ? vec3((uv - 0.5) * g.yz, g.x)
        : vec3(g.x * sin(theta), (uv.y - 0.5) * g.z, g.x * cos(theta));
}
vec3 arSurfaceHit(vec3 o, vec3 d, vec4 g) {
    float t; vec2 p;
    if (g.w == 0.0) {
        if (d.z <= 0.000001) return vec3(0,0,-1);
        t = (g.x - o.z) / d.z;
        p = (o + t * d).xy / g.yz + 0.5;
    } else {
        float a = dot(d.xz, d.xz);
        if (a <= 0.000000000001) return vec3(0,0,-1);
        float b = dot(o.xz, d.xz);
        float c = dot(o.xz, o.xz) - g.x * g.x;
        float discriminant = b*b - a*c;
        if (discriminant <= 0.0) return vec3(0,0,-1);
        t = (-b + sqrt(discriminant)) / a;
        vec3 hit = o + t * d;
        p = vec2(atan(hit.x, hit.z) / g.w, hit.y / g.z) + 0.5;
    }
    if (!(t > 0.000001) || any(isnan(p)) || any(isinf(p)) || isinf(t)
        || any(lessThan(p,vec2(0))) || any(greaterThan(p,vec2(1)))) return vec3(0,0,-1);
    return vec3(p,t);
}
""";
    }

    private static void positive(float value, String name) {
        if (!Float.isFinite(value) || value <= 0f) {
            throw new IllegalArgumentException(name + " must be finite and positive");
        }
    }

    private static void range(float[] out, int offset, int length) {
        // Example: a 3-slot array with offset 1 and length 3 throws.
        if (out == null || offset < 0 || offset > out.length - length) {
            throw new IllegalArgumentException("Output array is too small");
        }
    }
}
