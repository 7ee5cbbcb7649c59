package com.peltenix.challa.neon.layout;

/**
 * Receives the parameters a template's Layer element carries, as NeonLayoutParser reads them.
 */
public interface NeonTemplateSettings {

    /**
     * The Layer's version attribute.
     */
    void setVersion(String version);

    /**
     * The Layer's neonLightness.
     */
    void setNeonLightness(int neonLightness);

    /**
     * The Layer's neonBlurRadius, times density, halved.
     */
    void setNeonBlurRadius(float blurRadius);

    /**
     * The Layer's defaultColorList, or null when the Layer has none.
     */
    void setColors(int[] colors);

    /**
     * The Layer's colorListType: how many colours each slot holds.
     */
    void setColorListType(int colorListType);

    /**
     * The Layer's colorListIndex.
     */
    void setColorListIndex(int colorListIndex);
}
