/*
 * Immutable value that holds a component name, a time and a float weight, with value-based equals,
 * hashCode and a debug string. The String constructor parses a flattened component name and then
 * delegates to the main constructor. equals and hashCode use the same three fields, so equal
 * objects always hash alike.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;

import java.math.BigDecimal;

public final class ActivityWeight {
	
    public final long time;
    public final float weight;
    public final ComponentName component;

    public ActivityWeight(final ComponentName componentName, final long time, final float weight) {
        this.component = componentName;
        this.time = time;
        this.weight = weight;

    }

    /**
     * unflattenFromString returns null for a string it cannot parse, so component may be null
     * here; equals and hashCode both accept a null component.
     */
    public ActivityWeight(final String componentName, final long time, final float weight) {
        this(ComponentName.unflattenFromString(componentName), time, weight);
    }

    @Override
    public final boolean equals(final Object object) {
        if (this == object) return true;
        if (object == null) return false;
        if (this.getClass() != object.getClass()) return false;
        ActivityWeight w = (ActivityWeight) object;
        if (component == null) {
            if (w.component != null) return false;
        }
        else if (!component.equals(w.component)) return false;
        if (time != w.time) return false;
        // Comparing raw bits makes NaN equal to NaN and 0.0f unequal to -0.0f, which matches what
        // hashCode feeds in.
        if (Float.floatToIntBits(weight) != Float.floatToIntBits(w.weight)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime *result + ((component == null) ? 0 : component.hashCode());
        // Folds the 64-bit time into 32 bits; for example, time 4294967297 (2^32 + 1) gives (2^32
        // + 1) ^ 1 = 2^32, which casts to 0.
        result = prime *result + ((int) (time ^ (time >>> 32)));
        result = prime *result + Float.floatToIntBits(weight);
        return result;
    }
    
    @Override	
    public final String toString() {
        StringBuilder b = new StringBuilder();
        b.append("[");
        b.append("; activity:").append(component);
        b.append("; time:").append(time);
        // new BigDecimal(weight) prints the float's exact binary value, so 0.1f appears as
        // 0.100000001490116119384765625.
        b.append("; weight:").append(new BigDecimal(weight));
        b.append("]");
        return b.toString();
    }

}
