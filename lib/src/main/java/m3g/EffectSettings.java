/*
 * Holds one current choice for each of five rendering effect settings. Each choice is picked from
 * a fixed array of Measurement options that is built per object from result ids, which Root looks
 * up by setting name. Up to three shared objects live in a static slot array. get creates a slot's
 * object the first time and reuses it after that, and resetInstance puts an existing object back
 * to its defaults without replacing it. The copy constructor rebuilds choices from another object
 * by using each chosen Measurement's value as an index into the new arrays.
 */
package m3g;

import lib.Measurement;
import lib.Root;

public final class EffectSettings {
    /**
     * Slots are indexed by the byte given to get and resetInstance, so any index outside 0 to 2,
     * negative bytes included, throws ArrayIndexOutOfBoundsException.
     */
    private static EffectSettings[] instances = new EffectSettings[3];

    public Measurement imageFilter;
    public Measurement levelFilter;
    public Measurement shading;
    public Measurement lighting;
    public Measurement perspectiveCorrection;

    private Measurement[] imageFilterOptions;
    private Measurement[] levelFilterOptions;
    private Measurement[] shadingOptions;
    private Measurement[] lightingOptions;
    private Measurement[] perspectiveCorrectionOptions;

    /**
     * The slot is filled only on the first request. Later calls ignore root, so the result ids
     * come from whichever root was passed first.
     */
    public static EffectSettings get(Root root, byte index) {
        if (instances[index] == null) {
            instances[index] = new EffectSettings(root);
        }

        return instances[index];
    }

    /**
     * Defaults are restored in place, so code already holding the object sees the change. An empty
     * slot stays empty rather than being created.
     */
    public static void resetInstance(byte index) {
        EffectSettings es = instances[index];
        if (es != null) {
            es.applyDefaults();
        }
    }

    /**
     * createOptions must run first, because applyDefaults reads the option arrays it builds.
     */
    private EffectSettings(Root root) {
        createOptions(root);
        applyDefaults();
    }

    /**
     * Builds fresh option arrays and selects the entry at src's chosen value for each setting. For
     * example, a src level filter with value 2 selects levelFilterOptions[2], while a value past
     * the array's end throws ArrayIndexOutOfBoundsException.
     */
    public EffectSettings(Root root, EffectSettings src) {
        createOptions(root);
        imageFilter = imageFilterOptions[src.imageFilter.value];
        levelFilter = levelFilterOptions[src.levelFilter.value];
        shading = shadingOptions[src.shading.value];
        lighting = lightingOptions[src.lighting.value];
        perspectiveCorrection = perspectiveCorrectionOptions[src.perspectiveCorrection.value];
    }

    /**
     * Each option's second constructor argument equals its array position. The level filter has
     * three options (0 to 2) and every other setting has two.
     */
    private void createOptions(Root root) {
        int resultId = root.getResultId("ImageFilter");
        imageFilterOptions = new Measurement[]{new Measurement(resultId, 0, (byte) 29, (byte) 4),
                new Measurement(resultId, 1, (byte) 29, (byte) 4)};

        resultId = root.getResultId("LevelFilter");
        levelFilterOptions = new Measurement[]{new Measurement(resultId, 0, Measurement.UNIT_LEVEL_FILTER, (byte) 4),
                new Measurement(resultId, 1, Measurement.UNIT_LEVEL_FILTER, (byte) 4), new Measurement(resultId, 2, Measurement.UNIT_LEVEL_FILTER, (byte) 4)};

        resultId = root.getResultId("Shading");
        shadingOptions = new Measurement[]{new Measurement(resultId, 0, Measurement.UNIT_SHADING, (byte) 4),
                new Measurement(resultId, 1, Measurement.UNIT_SHADING, (byte) 4)};
        resultId = root.getResultId("Lighting");
        lightingOptions = new Measurement[]{new Measurement(resultId, 0, Measurement.UNIT_OFF_ON, (byte) 4),
                new Measurement(resultId, 1, Measurement.UNIT_OFF_ON, (byte) 4)};
        resultId = root.getResultId("PerspectiveCorrection");
        perspectiveCorrectionOptions = new Measurement[]{new Measurement(resultId, 0, Measurement.UNIT_OFF_ON, (byte) 4),
                new Measurement(resultId, 1, Measurement.UNIT_OFF_ON, (byte) 4)};
    }

    /**
     * Position 1 is the default for every setting, which for the level filter is the middle of its
     * three options.
     */
    private void applyDefaults() {
        imageFilter = imageFilterOptions[1];
        levelFilter = levelFilterOptions[1];
        shading = shadingOptions[1];
        lighting = lightingOptions[1];
        perspectiveCorrection = perspectiveCorrectionOptions[1];
    }

    /**
     * Each setter accepts only positions that exist in its option array and throws
     * IllegalArgumentException before changing anything.
     */
    public final void setImageFilter(int index) {
        if (index != 0 && index != 1) {
            throw new IllegalArgumentException();
        } else {
            imageFilter = imageFilterOptions[index];
        }
    }

    public final void setLevelFilter(int index) {
        // The level filter is the only setting with a third option, so 2 is accepted here.
        if (index != 0 && index != 1 && index != 2) {
            throw new IllegalArgumentException();
        } else {
            levelFilter = levelFilterOptions[index];
        }
    }

    public final void setShading(int index) {
        if (index != 0 && index != 1) {
            throw new IllegalArgumentException();
        } else {
            shading = shadingOptions[index];
        }
    }

    public final void setLighting(int index) {
        if (index != 0 && index != 1) {
            throw new IllegalArgumentException();
        } else {
            lighting = lightingOptions[index];
        }
    }

    public final void setPerspectiveCorrection(int index) {
        if (index != 0 && index != 1) {
            throw new IllegalArgumentException();
        } else {
            perspectiveCorrection = perspectiveCorrectionOptions[index];
        }
    }
}
