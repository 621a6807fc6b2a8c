// Stand-in for support dynamic-animation 28 (android.support.animation.SpringForce), which the
// registry does not serve: a damped spring (unit mass) pulling towards the final position.
package android.support.animation;

public final class SpringForce {

    private static final float DEFAULT_STIFFNESS = 1500f;
    private static final float DEFAULT_DAMPING_RATIO = 0.5f;

    /**
     * Fixed at construction in this stub. The library's SpringForce also has setFinalPosition to
     * move it later.
     */
    private final float finalPosition;
    private float stiffness = DEFAULT_STIFFNESS;
    private float dampingRatio = DEFAULT_DAMPING_RATIO;

    public SpringForce(float finalPosition) {
        this.finalPosition = finalPosition;
    }

    public SpringForce setStiffness(float stiffness) {
        if (stiffness <= 0) {
            throw new IllegalArgumentException("Spring stiffness constant must be positive.");
        }
        this.stiffness = stiffness;
        return this;
    }

    public SpringForce setDampingRatio(float dampingRatio) {
        if (dampingRatio < 0) {
            throw new IllegalArgumentException("Damping ratio must be non-negative");
        }
        this.dampingRatio = dampingRatio;
        return this;
    }

    public float getFinalPosition() {
        return finalPosition;
    }

    /**
     * Position and velocity t seconds after release from displacement x0 (from the final
     * position) with velocity v0, as {displacement, velocity}: the closed-form solution of the
     * damped oscillator for the under-, critically and over-damped cases.
     */
    double[] motionAt(double x0, double v0, double t) {
        double w0 = Math.sqrt(stiffness);
        double z = dampingRatio;
        if (z < 1) {
            double wd = w0 * Math.sqrt(1 - z * z);
            double a = x0;
            double b = (v0 + z * w0 * x0) / wd;
            double decay = Math.exp(-z * w0 * t);
            double cos = Math.cos(wd * t);
            double sin = Math.sin(wd * t);
            double x = decay * (a * cos + b * sin);
            double v = decay * (-z * w0 * (a * cos + b * sin) + wd * (b * cos - a * sin));
            return new double[]{x, v};
        } else if (z == 1) {
            double b = v0 + w0 * x0;
            double decay = Math.exp(-w0 * t);
            double x = decay * (x0 + b * t);
            double v = decay * (b - w0 * (x0 + b * t));
            return new double[]{x, v};
        } else {
            double root = Math.sqrt(z * z - 1);
            double r1 = -w0 * (z - root);
            double r2 = -w0 * (z + root);
            double c2 = (v0 - r1 * x0) / (r2 - r1);
            double c1 = x0 - c2;
            double e1 = Math.exp(r1 * t);
            double e2 = Math.exp(r2 * t);
            return new double[]{c1 * e1 + c2 * e2, c1 * r1 * e1 + c2 * r2 * e2};
        }
    }
}
