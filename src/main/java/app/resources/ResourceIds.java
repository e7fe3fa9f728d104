/*
 * Integer attribute identifiers grouped into one array per styleable element, with each array
 * listed in ascending order.
 */
package app.resources;

public abstract class ResourceIds {

    public static final int[] colorStateListItemAttrs = new int[]{16843173, 16843551, 16844359, 2130903084, 2130903620};
    public static final int[] fontFamilyAttrs = new int[]{2130903523, 2130903524, 2130903525, 2130903526, 2130903527, 2130903528, 2130903529, 2130903530};
    public static final int[] fontFamilyFontAttrs = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903521, 2130903531, 2130903532, 2130903533, 2130904173};
    /**
     * Each value here also appears in fontFamilyAttrs or fontFamilyFontAttrs.
     */
    public static final int[] fontAttrSubset = {2130903529, 2130903530, 2130903532};
    public static final int[] gradientColorAttrs = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    /**
     * Its first identifier is also the first entry of colorStateListItemAttrs.
     */
    public static final int[] gradientColorItemAttrs = {16843173, 16844052};
}
