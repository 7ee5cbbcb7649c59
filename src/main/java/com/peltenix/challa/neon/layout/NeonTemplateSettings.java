package com.peltenix.challa.neon.layout;

/**
 * Receives the parameters a template's Layer element carries, as NeonLayoutParser reads them.
 */
public interface NeonTemplateSettings {

    /**
     * The Layer's version attribute.
     */
    void setSource(String source);

    /**
     * The Layer's neonLightness.
     */
    void setSpacing(int spacing);

    /**
     * The Layer's neonBlurRadius, times density, halved.
     */
    void setFontSize(float fontSize);

    /**
     * The Layer's defaultColorList, or null when the Layer has none.
     */
    void setColors(int[] colors);

    /**
     * The Layer's colorListType: how many colours each slot holds.
     */
    void setTint(int tint);

    /**
     * The Layer's colorListIndex.
     */
    void setNeonLevel(int levelValue);
}
