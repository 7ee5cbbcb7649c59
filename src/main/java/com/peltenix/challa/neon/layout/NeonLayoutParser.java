/*
 * Builds an Android view tree from an XML template. parseDocument reads a stream into a DOM, and
 * inflate records the render mode and hands the root element to inflateNode. inflateNode creates
 * one view per element (several for some animated text), adds it to the parent, applies its
 * attributes and recurses into element children. Attributes pass first through a lazily built
 * table of per-key handlers, then through a switch for size, padding, margins, gravity, weight and
 * RelativeLayout rules, then through background and border drawable assembly. Template ids become
 * generated integers stored in a ViewTag on the parent, so later siblings can anchor to them by
 * name.
 */
package com.peltenix.challa.neon.layout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.util.JsonUtils;
import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.fonts.FontManager;
import com.peltenix.challa.neon.util.AppUtils;
import com.peltenix.challa.neon.util.Logger;
import com.peltenix.challa.neon.view.FrameView;
import com.peltenix.challa.neon.view.InitImageView;
import com.peltenix.challa.neon.view.ItemFrame;
import com.peltenix.challa.neon.view.PlainFrame;
import com.peltenix.challa.neon.view.ShapeFrame;
import com.peltenix.challa.neon.view.base.NeonTextView;
import com.peltenix.challa.neon.view.base.NeonTextView2;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class NeonLayoutParser {

    /**
     * Suffixes appended to "cornerRadius" to form per-corner keys. Their order (TopLeft, TopRight,
     * BottomRight, BottomLeft) matches the pair order GradientDrawable.setCornerRadii expects, so
     * corner cr fills radii[2*cr] and radii[2*cr+1].
     */
    public final String[] cornerNames = {"TopLeft", "TopRight", "BottomRight", "BottomLeft"};

    /**
     * Next integer given to a view that has an id attribute. It is incremented after each use, so
     * ids stay distinct across successive inflate calls on the same parser instance.
     */
    public int nextViewId = 1234567;
    /**
     * Set by inflate and read for every node of that tree. In mode 0, background attributes apply,
     * images stay visible and text uses NeonTextView. Modes 1 and 2 use NeonTextView2 layouts for
     * text, and any other value creates no text view at all.
     */
    public int renderMode = 0;
    /**
     * Maps an attribute key, with its android: or challa: prefix already stripped, to the code
     * that applies it. It stays null until the first applyAttributes call builds it. A key found
     * here never reaches the built-in switch in applyAttributes.
     */
    public Map<String, AttributeHandler> attributeHandlers;

    /**
     * Extra multiplier applied after the display-metric conversion to sizes, padding, margins,
     * text size, stroke widths and blur radius. Corner radii and border width do not use it. At
     * the default of 1.0 the converted values pass through unchanged.
     */
    public float density = 1.0f;

    /**
     * Tag attached to views created from a template
     */
    public class ViewTag {
        /**
         * mapping for ID String and Integer View ID
         */
        public HashMap<String, Integer> idMap;

        /**
         * Background drawable applied to the view
         */
        public GradientDrawable background;

        public ViewTag(){
            // Starts empty. applyAttributes adds an entry when a child with an id attribute is
            // attached under this view, keyed by the id name without its @+id/ or @id/ prefix, so
            // the map holds the ids of direct children only.
            idMap = new HashMap<>();
        }
    }

    /**
     * Per-key attribute action. It receives the raw attribute string, the parent the view was
     * added to and the element's whole attribute map, so a handler can consult sibling attributes
     * of the same element.
     */
    public interface AttributeHandler {
        public void apply(View view,
                          String value,
                          ViewGroup parent,
                          Map<String, String> attributes);
    }

    /**
     * Reads the int value of a declared field by reflection; fontFamily uses it to check that a
     * generated font field exists. Passing the Field itself as the target works for static fields,
     * where Field.getInt ignores the object. Returns -2 when no field has that name, and -1 after
     * printing the stack trace on any other failure, such as a non-int field. Callers treat any
     * negative result as not found.
     */
    public static int resolveIntField(String fieldName, Class<?> clazz) {
        try {
            final Field field = clazz.getDeclaredField(fieldName);
            return field.getInt(field);
        }
        catch (NoSuchFieldException e1) {
            return -2;
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public View inflate(Context context,
                        NeonTemplateSettings settings,
                        Document document,
                        ViewGroup parent,
                        int mode) {

        // The mode is stored on the instance before inflating because applyAttributes and
        // inflateNode read it for every node of this tree; it stays in effect until the next call.
        // document must be non-null, so a null result from parseDocument has to be checked before
        // calling this.
        this.renderMode = mode;

        // ④　ルート要素（root element・document element）を取得します。
        Node root = document.getDocumentElement();

        return inflateNode(context, settings, root, parent);
    }

    public static Drawable loadDrawable(View view, String id) {

        // Looks the name up as a drawable in the app's own package with Resources.getIdentifier,
        // which yields 0 for an unknown name. ContextCompat.getDrawable then throws
        // Resources.NotFoundException, which the src handler catches and logs.
        final Resources resources = view.getResources();
        final int resourceId = resources.getIdentifier(
                id,
                "drawable",
                view.getContext().getPackageName());

        final Context c = view.getContext();
        return ContextCompat.getDrawable(c, resourceId);

    }

    public static int parseColor(View view, String color) {
        if (color.startsWith("@color/")) {
            final Resources resources = view.getResources();
            final int resourceId = resources.getIdentifier(
                    color.substring(7),
                    "color",
                    view.getContext().getPackageName());
            final Context c = view.getContext();
            return ContextCompat.getColor(c, resourceId);
        }
        // Only the exact four-character "#rgb" form is expanded, by doubling each digit: "#f80"
        // becomes "#ff8800" before Color.parseColor sees it.
        if (color.length() == 4 && color.startsWith("#")) {
            color = "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2) + color.charAt(3) + color.charAt(3);
        }

        return Color.parseColor(color);
    }

    /**
     * Depth-first search for the generated id registered under name. A view first answers from its
     * own ViewTag map, which holds its direct children's ids, then asks each child in order; the
     * first nonzero result wins. Returns 0 when nothing matches. It also stops at any view that is
     * not a ViewGroup or has no ViewTag, so descendants of such a group are never searched.
     */
    public static int findViewIdByName(View view, String name) {
        if (!(view instanceof ViewGroup)) {
            return 0;
        }
        if (!(view.getTag() instanceof ViewTag)) {
            return 0;
        }

        ViewTag vtag = (ViewTag) view.getTag();


        // containsKey is checked before get because get returns null for a missing key, and
        // unboxing that null to int would throw.
        if (vtag.idMap.containsKey(name)) {
            return vtag.idMap.get(name);
        }

        ViewGroup group = (ViewGroup)view;
        for (int i=0; i < group.getChildCount(); ++i) {
            final int id = findViewIdByName(group.getChildAt(i), name);
            if (id != 0) {
                return id;
            }
        }

        return 0;
    }

    /**
     * Lowercases the value, splits it on '|' and ORs together the Gravity constant for each token.
     * Unlisted tokens add 0, so an unknown or empty value gives 0 (Gravity.NO_GRAVITY). For
     * example, "center_vertical|right" gives CENTER_VERTICAL | RIGHT, and "textStart" lowercases
     * to "textstart" and maps to LEFT.
     */
    private int parseGravity(String value) {

        int totalGravity = 0;
        String[] prefixes = value.toLowerCase().split("[|]");
        for (String prefix : prefixes) {
            int gravityAddition = 0;
            switch (prefix) {
                case "bottom":
                    gravityAddition = Gravity.BOTTOM;
                    break;
                case "left":
                case "textstart":
                    gravityAddition = Gravity.LEFT;
                    break;
                case "right":
                case "textend":
                    gravityAddition = Gravity.RIGHT;
                    break;
                case "top":
                    gravityAddition = Gravity.TOP;
                    break;
                case "center_vertical":
                    gravityAddition = Gravity.CENTER_VERTICAL;
                    break;
                case "center_horizontal":
                    gravityAddition = Gravity.CENTER_HORIZONTAL;
                    break;
                case "center":
                    gravityAddition = Gravity.CENTER;
                    break;
                case "start":
                    gravityAddition = Gravity.START;
                    break;
                case "end":
                    gravityAddition = Gravity.END;
                    break;
            }
            totalGravity |= gravityAddition;

        }
        return totalGravity;
    }

    /**
     * Expects a view already added to parent, so getLayoutParams returns params generated by that
     * parent and the casts to LinearLayout, FrameLayout and RelativeLayout params below match the
     * parent's type. Sizes are written into those params directly. Margins and padding are
     * gathered in locals and applied together at the end. Background, border and corners are
     * handled after the loop because they depend on several keys at once. The map may be modified,
     * so callers pass a fresh one each time.
     */
    private void applyAttributes(View view,
                                 Map<String, String> attributes,
                                 final ViewGroup parent) {

        // Builds the handler table on first use, so the owner of the parser does not have to call
        // initAttributeHandlers first.
        if (attributeHandlers == null) {
            initAttributeHandlers();
        }

        ViewGroup.LayoutParams params = view.getLayoutParams();

        // For an InitImageView that has imageURI, src and srcCompat are removed before the loop so
        // neither a handler nor a switch case acts on them. This mutates the map the caller passed
        // in.
        if (view instanceof InitImageView && attributes.containsKey("imageURI")) {
            attributes.remove("src");
            attributes.remove("srcCompat");
        }

        // Margins and padding default to 0 and are always applied after the loop. Every side the
        // element leaves unset therefore becomes 0, replacing whatever padding the view had
        // before.
        int marginLeft = 0, marginRight = 0, marginTop = 0, marginBottom = 0;
        int paddingLeft = 0, paddingRight = 0, paddingTop = 0, paddingBottom = 0;
        // Corner keys are only noted during the loop and turned into drawables after it.
        // hasPerCornerRadius reflects the last cornerRadius-prefixed key visited in HashMap order.
        boolean hasCornerRadius = false;
        boolean hasPerCornerRadius = false;

        for (Map.Entry<String, String> attribute : attributes.entrySet()) {

            // -999 marks that this key set no RelativeLayout rule. hasRuleReference means the
            // value names an anchor view rather than being "true".
            int relativeAttribute = -999;
            boolean hasRuleReference = false;

            String key = attribute.getKey();

            // A registered handler takes precedence: a key present in attributeHandlers never
            // reaches the corner check or the switch below.
            if (attributeHandlers.containsKey(key)) {
                attributeHandlers.get(key).apply(view, attribute.getValue(), parent, attributes);
            } else
            // corner Radius
            if (key.startsWith("cornerRadius")) {
                hasCornerRadius = true;
                // Only the exact key "cornerRadius" means one radius for all corners. Any longer
                // key, such as "cornerRadiusTopLeft", means per-corner values.
                hasPerCornerRadius = !key.equals("cornerRadius");
            } else {
                try {
                    switch (key) {
                        // The generated id goes into the parent's ViewTag, not this view's, so
                        // names are scoped to siblings. A later sibling's layout_below="@id/title"
                        // finds it through findViewIdByName(parent, ...). Without a parent, the
                        // view's id is not set and nothing is registered.
                        case "id":
                            String id = stripIdPrefix(attribute.getValue());
                            if (parent != null) {
                                ViewTag vTag = getViewTag(parent);
                                // setId and the map entry use the same counter value before it is
                                // incremented. With nextViewId at N, the view gets N, the map
                                // stores name to N, and the counter moves to N + 1.
                                view.setId(nextViewId);
                                vTag.idMap.put(id, nextViewId++);
                            }
                            break;

                        // "width" and "layout_width" are treated alike. The last argument to
                        // toPixelsRelative is true for width and the left/right margins and false
                        // for height and the top/bottom margins.
                        case "width":
                        case "layout_width":

                            switch (attribute.getValue()) {
                                case "match_parent":
                                case "fill_parent":
                                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                    break;
                                case "wrap_content":
                                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    break;
                                default:
                                    // Adding 0.5 before the int cast rounds to the nearest
                                    // integer. If the converter returns 30.4 and density is 1.5,
                                    // then 30.4 * 1.5 + 0.5 = 46.1, stored as 46.
                                    params.width = (int) (DimensionConverter.toPixelsRelative(attribute.getValue(), view.getResources().getDisplayMetrics(),
                                            parent, true) * density + 0.5f );
                            }

                            break;
                        case "height":
                        case "layout_height":
                            switch (attribute.getValue()) {
                                case "match_parent":
                                case "fill_parent":
                                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                    break;
                                case "wrap_content":
                                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    break;
                                default:
                                    params.height = (int) (DimensionConverter.toPixelsRelative(attribute.getValue(), view.getResources().getDisplayMetrics(),
                                            parent, false) * density + 0.5f);
                            }
                            break;
                        // "padding" sets all four sides, and each per-side key sets one side.
                        // HashMap order is unspecified, so an element that has both "padding" and
                        // "paddingLeft" may end with either value on the left.
                        case "padding":
                            paddingLeft = (int) (DimensionConverter.toPixelInt(attribute.getValue(), view.getResources().getDisplayMetrics()) * density + 0.5f);
                            paddingRight = paddingLeft;
                            paddingTop = paddingRight;
                            paddingBottom = paddingTop;

                            break;
                        case "paddingLeft":
                            paddingLeft = (int) (DimensionConverter.toPixelInt(attribute.getValue(), view.getResources().getDisplayMetrics()) * density + 0.5f);
                            break;
                        case "paddingTop":
                            paddingTop = (int) (DimensionConverter.toPixelInt(attribute.getValue(), view.getResources().getDisplayMetrics()) * density + 0.5f);
                            break;
                        case "paddingRight":
                            paddingRight = (int) (DimensionConverter.toPixelInt(attribute.getValue(), view.getResources().getDisplayMetrics()) * density + 0.5f);
                            break;
                        case "paddingBottom":
                            paddingBottom = (int) (DimensionConverter.toPixelInt(attribute.getValue(), view.getResources().getDisplayMetrics()) * density + 0.5f);
                            break;
                        // layout_margin converts with toPixelInt, while the per-side margins use
                        // toPixelsRelative with the parent. As with padding, combining it with a
                        // per-side key leaves the result to map iteration order.
                        case "layout_margin":
                            int marginAll = (int) (DimensionConverter.toPixelInt(attribute.getValue(), view.getResources().getDisplayMetrics()) * density + 0.5f);
                            marginLeft = marginAll;
                            marginRight = marginAll;
                            marginTop = marginAll;
                            marginBottom = marginAll;
                            break;
                        case "layout_marginLeft":
                            marginLeft = (int) (DimensionConverter.toPixelsRelative(attribute.getValue(), view.getResources().getDisplayMetrics(), parent, true) * density + 0.5f);
                            break;
                        case "layout_marginRight":
                            marginRight = (int) (DimensionConverter.toPixelsRelative(attribute.getValue(), view.getResources().getDisplayMetrics(), parent, true) * density + 0.5f);
                            break;
                        case "layout_marginTop":
                            marginTop = (int) (DimensionConverter.toPixelsRelative(attribute.getValue(), view.getResources().getDisplayMetrics(), parent, false) * density + 0.5f);
                            break;
                        case "layout_marginBottom":
                            marginBottom = (int) (DimensionConverter.toPixelsRelative(attribute.getValue(), view.getResources().getDisplayMetrics(), parent, false) * density + 0.5f);
                            break;
                        // Gravity is written only under a LinearLayout or FrameLayout parent,
                        // whose generated params have a gravity field. Under any other parent the
                        // key is ignored.
                        case "layout_gravity":
                            if (parent != null && parent instanceof LinearLayout) {
                                ((LinearLayout.LayoutParams) params).gravity = parseGravity(attribute.getValue());
                            } else
                            if (parent != null && parent instanceof FrameLayout) {
                                ((FrameLayout.LayoutParams) params).gravity = parseGravity(attribute.getValue());
                            }
                            break;
                        // Float.parseFloat throws NumberFormatException on a bad weight; the catch
                        // below logs it, and the weight stays unchanged.
                        case "layout_weight":
                            if (parent != null && parent instanceof LinearLayout) {
                                ((LinearLayout.LayoutParams) params).weight = Float.parseFloat(attribute.getValue());
                            }
                            break;

                        // These parent-relative rules take effect only when the value is exactly
                        // "true" (see the rule step below). Any other value, including "false",
                        // adds no rule.
                        case "layout_centerHorizontal":
                            relativeAttribute = RelativeLayout.CENTER_HORIZONTAL;
                            break;
                        case "layout_centerVertical":
                            relativeAttribute = RelativeLayout.CENTER_VERTICAL;
                            break;
                        case "layout_centerInParent":
                            relativeAttribute = RelativeLayout.CENTER_IN_PARENT;
                            break;
                        case "layout_alignParentLeft":
                        case "layout_alignParentStart":
                            relativeAttribute = RelativeLayout.ALIGN_PARENT_LEFT;
                            break;
                        case "layout_alignParentRight":
                        case "layout_alignParentEnd":
                            relativeAttribute = RelativeLayout.ALIGN_PARENT_RIGHT;
                            break;
                        case "layout_alignParentTop":
                            relativeAttribute = RelativeLayout.ALIGN_PARENT_TOP;
                            break;
                        case "layout_alignParentBottom":
                            relativeAttribute = RelativeLayout.ALIGN_PARENT_BOTTOM;
                            break;

                        // Start and End map to the fixed LEFT and RIGHT rules here, so these rules
                        // do not follow layout direction.
                        case "layout_alignLeft":
                        case "layout_alignStart":
                            relativeAttribute = RelativeLayout.ALIGN_LEFT;
                            hasRuleReference = true;
                            break;
                        case "layout_alignRight":
                        case "layout_alignEnd":
                            relativeAttribute = RelativeLayout.ALIGN_RIGHT;
                            hasRuleReference = true;
                            break;
                        case "layout_alignTop":
                            relativeAttribute = RelativeLayout.ALIGN_TOP;
                            hasRuleReference = true;
                            break;
                        case "layout_alignBottom":
                            relativeAttribute = RelativeLayout.ALIGN_BOTTOM;
                            hasRuleReference = true;
                            break;
                        case "layout_toLeftOf":
                            relativeAttribute = RelativeLayout.LEFT_OF;
                            hasRuleReference = true;
                            break;
                        case "layout_toRightOf":
                            relativeAttribute =RelativeLayout.RIGHT_OF;
                            hasRuleReference = true;
                            break;
                        case "layout_below":
                            relativeAttribute = RelativeLayout.BELOW;
                            hasRuleReference = true;
                            break;
                        case "layout_above":
                            relativeAttribute = RelativeLayout.ABOVE;
                            hasRuleReference = true;
                            break;
                    }
                } catch (NumberFormatException e) {
                    // Only NumberFormatException is caught; the failing key is logged and left
                    // unapplied, and the other keys are still processed.
                    Logger.logException("Number Format Invalid ", e);
                }

                // Rules are added only under a RelativeLayout parent, whose generated params are
                // RelativeLayout.LayoutParams. Under any other parent, relative keys are dropped.
                if (relativeAttribute != -999 && parent instanceof RelativeLayout) {
                    int id = 0;
                    String anchorName = attribute.getValue();
                    if (hasRuleReference) {
                        // The anchor is looked up from the parent, so it must be a sibling, or sit
                        // inside a sibling group, inflated earlier in document order. An anchor
                        // declared later has no entry yet, and the lookup returns 0.
                        id = findViewIdByName(parent, stripIdPrefix(anchorName));
                        ((RelativeLayout.LayoutParams) params).addRule(relativeAttribute, id);
                    } else {
                        if (anchorName.equals("true")) {
                            ((RelativeLayout.LayoutParams) params).addRule(relativeAttribute);
                        }
                    }
                }
            }
        }


        // background takes effect here only in render mode 0, but borderColor triggers drawable
        // work in every mode. "@drawable/" values load a drawable. "#..." and "@color" values go
        // through color handling, as does an absent background when a border is set. Any other
        // background string, such as a named color, is not applied.
        if ((this.renderMode == 0 && attributes.containsKey("background")) || attributes.containsKey("borderColor")) {
            String backgroundAttribute = null;

            if (attributes.containsKey("background")) {
                backgroundAttribute = attributes.get("background");
            }

            if (backgroundAttribute != null && backgroundAttribute.startsWith("@drawable/")) {
                view.setBackground(loadDrawable(view, backgroundAttribute));
            } else if (backgroundAttribute == null || (backgroundAttribute.startsWith("#") || backgroundAttribute.startsWith("@color"))) {
                // Buttons and elements with pressedColor get a StateListDrawable with a pressed
                // layer. Without pressedColor, the pressed color comes from darkenColor at 0.9:
                // for background #ff3366cc, the blue byte 0xcc = 204 scales to 183 = 0xb7, giving
                // 0x00b7b7b7.
                if ((view instanceof Button) || attributes.containsKey("pressedColor")) {
                    // A missing background becomes fully transparent "#00000000", so a button that
                    // has only a border still gets a drawable.
                    int backColor = parseColor(view, backgroundAttribute == null ? "#00000000" : backgroundAttribute);
                    int pressedColor = attributes.containsKey("pressedColor") ? parseColor(view, attributes.get("pressedColor")) : darkenColor(backColor, 0.9f);

                    GradientDrawable defaultDrawable = new GradientDrawable();
                    defaultDrawable.setColor(backColor);

                    GradientDrawable pressedDrawable = new GradientDrawable();
                    pressedDrawable.setColor(pressedColor);
                    if (hasPerCornerRadius) {
                        // Eight floats, an x and a y radius per corner; corners without their own
                        // key stay 0. For example, cornerRadiusTopRight is cr = 1 and fills
                        // radii[2] and radii[3]. The plain cornerRadius key is not read in this
                        // branch.
                        float[] radii = new float[8];
                        for (int cr = 0; cr < cornerNames.length; cr++) {
                            String radiiName = cornerNames[cr];
                            String attributeValue = "cornerRadius" + radiiName;
                            if (attributes.containsKey(attributeValue)) {
                                // Unlike padding and margins, corner radii are not multiplied by
                                // density.
                                radii[cr * 2] = radii[cr * 2 + 1] = DimensionConverter.toPixels(attributes.get(attributeValue), view.getResources().getDisplayMetrics());
                            }
                            defaultDrawable.setCornerRadii(radii);
                            pressedDrawable.setCornerRadii(radii);
                        }

                    } else if (hasCornerRadius) {
                        defaultDrawable.setCornerRadius(DimensionConverter.toPixels(attributes.get("cornerRadius"), view.getResources().getDisplayMetrics()));
                        pressedDrawable.setCornerRadius(DimensionConverter.toPixels(attributes.get("cornerRadius"), view.getResources().getDisplayMetrics()));
                    }

                    if (attributes.containsKey("borderColor")) {
                        // Border width defaults to "1dp" when borderWidth is absent. Like the
                        // radii, it is not multiplied by density.
                        int borderWidth = DimensionConverter.toPixelInt(attributes.containsKey("borderWidth") ? attributes.get("borderWidth") : "1dp", view.getResources().getDisplayMetrics());
                        defaultDrawable.setStroke(borderWidth, parseColor(view, attributes.get("borderColor")));
                        pressedDrawable.setStroke(borderWidth, parseColor(view, attributes.get("borderColor")));
                    }

                    // Button
                    StateListDrawable finalDrawable = new StateListDrawable();

                    // This is the "pressed state".
                    finalDrawable.addState(new int[]{android.R.attr.state_pressed},
                            pressedDrawable);

                    // If no other matching states are found automatically apply the default bg color.
                    finalDrawable.addState(new int[]{},
                            defaultDrawable);

                    // The pressed state is added before the empty state set because a
                    // StateListDrawable uses the first matching entry, and the empty set matches
                    // every state. The tag keeps the default drawable, not the state list.
                    view.setBackground(finalDrawable);
                    ViewTag tag = getViewTag(view);
                    tag.background = defaultDrawable;

                } else {
                    // With a null background this branch is reached only when borderColor is set,
                    // which routes to the GradientDrawable below. The plain setBackgroundColor
                    // path therefore always has a non-null value.
                    if (!hasCornerRadius && !attributes.containsKey("borderColor")) {
                        view.setBackgroundColor(parseColor(view, backgroundAttribute));
                    } else {
                        // A GradientDrawable is needed once corners or a border are present, since
                        // setBackgroundColor installs a plain color that has neither rounded
                        // corners nor a stroke.
                        GradientDrawable drawable = new GradientDrawable();
                        drawable.setColor(parseColor(view, backgroundAttribute == null ? "#00000000" : backgroundAttribute));
                        if (hasPerCornerRadius) {
                            float[] radii = new float[8];
                            for (int cr = 0; cr < cornerNames.length; cr++) {
                                String radiiName = cornerNames[cr];
                                String attributeValue = "cornerRadius" + radiiName;
                                if (attributes.containsKey(attributeValue)) {
                                    radii[cr * 2] = radii[cr * 2 + 1] = DimensionConverter.toPixels(attributes.get(attributeValue), view.getResources().getDisplayMetrics());
                                }
                                drawable.setCornerRadii(radii);
                            }

                        } else if (hasCornerRadius) {
                            drawable.setCornerRadius(DimensionConverter.toPixels(attributes.get("cornerRadius"), view.getResources().getDisplayMetrics()));
                        }

                        if (attributes.containsKey("borderColor")) {
                            int borderWidth = DimensionConverter.toPixelInt(attributes.containsKey("borderWidth") ? attributes.get("borderWidth") : "1dp", view.getResources().getDisplayMetrics());
                            drawable.setStroke(borderWidth, parseColor(view, attributes.get("borderColor")));
                        }

                        view.setBackground(drawable);
                        ViewTag tag = getViewTag(view);
                        tag.background = drawable;

                    }
                }

            }
        }
        // Margins are applied only when the parent generated margin-capable params; padding is
        // applied to every view. setLayoutParams comes last so the view picks up the changes made
        // to params in place above.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(marginLeft, marginTop, marginRight, marginBottom);
        }
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        view.setLayoutParams(params);
    }

    /**
     * Scales the blue channel of the color and uses it for all three channels.
     */
    public static int darkenColor(int color, float f) {

        // Masks the low byte, scales it and truncates, then the shifts copy that byte into the
        // green and red positions. Blue 128 at f = 0.9 gives 115 = 0x73 and a result of 0x737373,
        // with the alpha byte 0.
        int bl = (int)((color & 0x0000ff) * f);
        return (bl << 8) + bl + (bl << 16);
    }


    private ViewTag getViewTag(View view) {
        ViewTag vTag;
        // Returns the view's existing ViewTag, or installs a new one. Any other tag object already
        // on the view is overwritten and lost.
        if (view.getTag() != null) {
            if (view.getTag() instanceof ViewTag) {
                return (ViewTag) view.getTag();
            }
        }
        vTag = new ViewTag();
        view.setTag(vTag);
        return vTag;
    }

    /**
     * Creates the view for a template node, adds it to the parent and inflates its children.
     *
     * @param context Context
     * @param settings NeonTemplateSettings
     * @param node Node
     * @param parent ViewGroup
     * @return View
     */
    public View inflateNode(Context context,
                            NeonTemplateSettings settings,
                            Node node,
                            ViewGroup parent) {
        // Returns the view made for node. For Text elements that is the last of possibly several
        // views, and it is null when none was made. parent must be non-null because every branch
        // adds to it.
        View view = null;
        // Drops the first 33 characters of the node name and matches the rest exactly against the
        // supported element names. A shorter name makes substring throw
        // StringIndexOutOfBoundsException. An unmatched remainder leaves nameCode at -1 and
        // reaches the default branch.
        String nodeName = node.getNodeName().substring(33);
        int nameCode = -1;
        switch (nodeName) {
            case "Layer": nameCode = 4; break;
            case "Image": nameCode = 0; break;
            case "Text": nameCode = 5; break;
            case "RotateLayout": nameCode = 1; break;
            case "LinearLayout": nameCode = 2; break;
            case "FrameLayout": nameCode = 3; break;
        }
        switch (nameCode) {
            case 4:
                    view = new FrameView(context);
                    // The view is added to parent before applyAttributes so that its layout params
                    // come from the parent; every branch uses this same order.
                    parent.addView(view);
                    applyAttributes(view, parseAttributes(node), parent);

                    // Template Version等、テンプレートに埋め込まれたパラメタの読み出し
                    Map<String, String> attributes = parseAttributes(node);
                    // parseAttributes is called again to get an unmodified map, since
                    // applyAttributes may remove entries. Every Layer element writes into
                    // settings, so a nested Layer overrides values from an outer one. An empty
                    // version string is ignored.
                    if (attributes.containsKey("version")) {
                        String version = attributes.get("version");
                        if (version != null && version.length() > 0) {
                            settings.setVersion(version);
                        }
                    }

                    // An empty value is skipped, and a parse failure is logged; in both cases the
                    // earlier setting stays in place.
                    if (attributes.containsKey("neonLightness")) {
                        String neonLightness = attributes.get("neonLightness");
                        if (neonLightness!= null && neonLightness.length() > 0) {
                            try {
                                settings.setNeonLightness(Integer.parseInt(neonLightness));
                            } catch (NumberFormatException e) {
                                Logger.logException("Invalid neonLightness", e);
                            }
                        }
                    }
                    if (attributes.containsKey("neonBlurRadius")) {
                        String neonBlurRadius = attributes.get("neonBlurRadius");
                        if (neonBlurRadius != null && neonBlurRadius.length() > 0) {
                            try {
                                // Blur radius is scaled by density and halved: "8" at density 1.5
                                // stores 8 * 1.5 / 2 = 6.0.
                                settings.setNeonBlurRadius( Integer.parseInt(neonBlurRadius) * density / 2.0f);
                            } catch (NumberFormatException e) {
                                Logger.logException("Invalid neonBlurRadius", e);
                            }
                        }
                    }

                    // Unlike the other keys, a missing defaultColorList actively clears the colors
                    // with null instead of leaving earlier ones in place.
                    if (attributes.containsKey("defaultColorList")) {
                        String colors = attributes.get("defaultColorList");
                        if (colors!= null && colors.length() > 0) {
                            try {
                                settings.setColors(parseColorList(colors));
                            } catch (NumberFormatException e) {
                                Logger.logException("Invalid defaultColorList", e);
                            }
                        }
                    } else {
                        settings.setColors(null);
                    }

                    // colorListType and colorListIndex are stored as plain integers, with no range
                    // check here.
                    if (attributes.containsKey("colorListType")) {
                        String colorListType = attributes.get("colorListType");
                        if (colorListType!= null && colorListType.length() > 0) {
                            try {
                                settings.setColorListType( Integer.parseInt(colorListType));
                            } catch (NumberFormatException e) {
                                Logger.logException("Invalid colorListType", e);
                            }
                        }
                    }


                    if (attributes.containsKey("colorListIndex")) {
                        String colorListIndex = attributes.get("colorListIndex");
                        if (colorListIndex!= null && colorListIndex.length() > 0) {
                            try {
                                settings.setColorListIndex( Integer.parseInt(colorListIndex));
                            } catch (NumberFormatException e) {
                                Logger.logException("Invalid colorListIndex", e);
                            }
                        }
                    }

                break;
            // FrameLayout, LinearLayout and RotateLayout elements map to the app's own container
            // classes and only get their attributes applied. Their children are inflated after the
            // switch.
            case 3:  // FrameLayout
                view = new PlainFrame(context);
                parent.addView(view);
                applyAttributes(view, parseAttributes(node), parent);
                break;
            case 2: // LinearLayout
                view = new ItemFrame(context);
                parent.addView(view);
                applyAttributes(view, parseAttributes(node), parent);
                break;
            case 1: // RotateLayout
                view = new ShapeFrame(context);
                parent.addView(view);
                applyAttributes(view, parseAttributes(node), parent);
                break;
            // Text elements read their animation settings first, then choose views by renderMode
            // and animation type. The map read here only drives these decisions; each created view
            // receives a fresh map through applyAttributes.
            case 5:
                // Read the color palette and animation settings of the text
                Map<String, String> attrs = parseAttributes(node);

                int randomSeed = 0;
                // Seeding Random with the id's hash makes the per-character colors and delays come
                // out the same each time the same template is inflated. Elements without an id all
                // use seed 0.
                if (attrs.containsKey("id")) {
                    String idStr = attrs.get("id");
                    if (idStr != null && idStr.length() > 0) {
                        // the id's hash is used as random seed
                        randomSeed = idStr.hashCode();
                    }
                }

                // The default palette has a single entry. animationColorList replaces it only when
                // longer than seven characters, so a lone "#ff0000" (exactly seven characters)
                // keeps the default.
                int[] colors = new int[]{0xffffff};
                if (attrs.containsKey("animationColorList")) {
                    String colorStr = attrs.get("animationColorList");
                    if (colorStr != null && colorStr.length() > 7) {
                        colors = parseColorList(colorStr);
                    }
                }

                // The delay list replaces the default {0} only when longer than one character, so
                // a single-digit value is ignored. Only delays[0] is ever read, by the words
                // animation.
                int[] delays = new int[]{0};
                if (attrs.containsKey("animationDelayList")) {
                    String delayStr = attrs.get("animationDelayList");
                    if (delayStr != null && delayStr.length() > 1) {
                        delays = parseIntList(delayStr);
                    }
                }

                String text = "";
                if (attrs.containsKey("text")) {
                    String txt = attrs.get("text");
                    if (txt != null && txt.length() > 0) {
                        // The trimmed, unescaped text sets length, which decides the empty-text
                        // branches and the character spans below. The text handler separately sets
                        // each view's own text from the untrimmed attribute.
                        text = JsonUtils.unescapeString(txt.trim());
                    }
                }

                String animationTargetType = "";

                // vertical writing
                boolean isVertical = false;
                // Only the exact value "vertical" enables vertical text, and every text view
                // created below receives the same flag.
                if (attrs.containsKey("writingDirection")) {
                    String writingDirection = attrs.get("writingDirection");
                    if (writingDirection != null && writingDirection.equals("vertical")) {
                        isVertical = true;
                    }
                }
                int animationType = -1;
                int animationStep = 1;
                // A missing key leaves animationType at -1. Any value not listed, including an
                // empty string, gives 0. Both count as not animated below. animationStep is read
                // only for "chars", and a bad number keeps 1.
                if (attrs.containsKey("animationTargetType")) {
                    animationTargetType = attrs.get("animationTargetType");
                    if (animationTargetType != null) {
                        switch (animationTargetType) {
                            case "random_chars": animationType = 3; break;
                            case "chars":
                                animationType = 2;
                                if (attrs.containsKey("animationStep")) {
                                    try {
                                        String step = attrs.get("animationStep");
                                        animationStep = step != null ? Integer.parseInt(step) : 1;
                                    } catch (NumberFormatException e) {
                                        Logger.logException("animationStep Number Format Invalid ", e);
                                    }
                                }
                                break;
                            case "words": animationType = 4; break;
                            case "random_words": animationType = 5; break;
                            case "pick_one_word": animationType = 6; break;
                            case "random_lines": animationType = 1; break;
                            default: animationType = 0; break;
                        }
                    }
                }


                // 16 (1 << 4) is the default. "sequential" gives 32 and "random" gives 48. The
                // per-character branches compare only against those two, so the default leaves
                // text colors untouched.
                int colorType = 16;
                if (attrs.containsKey("animationColorType")) {
                    String animColorType = attrs.get("animationColorType");
                    if (animColorType != null) {
                        switch (animColorType) {
                            case "random":
                                colorType = 3 << 4;
                                break;
                            case "sequential":
                                colorType = 2 << 4;
                                break;
                        }
                    }
                }

                if (attrs.containsKey("animationDelayType")) {
                    String animDelayType = attrs.get("animationDelayType");
                }

                // Whitespace is removed from the alpha table, and an empty table forces
                // animationType to -1, so the text falls back to a single view. The table is split
                // on '@' into sub-tables and each sub-table on ',' into numbers. Unparseable
                // numbers become 0.0 and are logged.
                String animAlphaTable = "";
                if (attrs.containsKey("animationAlphaTable")) {
                    animAlphaTable = attrs.get("animationAlphaTable");
                    if (animAlphaTable == null) {
                        animationType = -1;
                    } else {
                        animAlphaTable = animAlphaTable.replaceAll("\\s+", "");
                        if (animAlphaTable.length() == 0) {
                            animationType = -1;
                        }
                    }
                }

                int length = text.length();
                // Mode 1 may split the text into several views, each with its own character span
                // and animator. Mode 2 builds one view and hides animated text. Mode 0 builds a
                // NeonTextView. Other modes create nothing and return null.
                switch (renderMode) {

                    case 1:

                        if (length == 0) {
                            // empty text: keep an invisible placeholder view
                            NeonTextView2 stv = new NeonTextView2(context);
                            view = stv;
                            stv.setNeonRenderMode(2);
                            if (isVertical) {
                                stv.setVerticalText(true);
                            }
                            // INVISIBLE is set before applyAttributes, so a visibility attribute
                            // on the element can make the placeholder visible again.
                            stv.setVisibility(View.INVISIBLE);
                            parent.addView(view);
                            applyAttributes(view, parseAttributes(node), parent);

                        } else
                        if (animationType <= 0) {
                            // single view for the whole text
                            NeonTextView2 stv = new NeonTextView2(context);
                            view = stv;
                            stv.setNeonRenderMode(2);
                            if (isVertical) {
                                stv.setVerticalText(true);
                            }
                            // An empty alpha table splits into [""], so subTables[0] is empty and
                            // no animator is created. Otherwise createAnimator gets the parsed
                            // values and half their count: "0,1,1,0" passes four floats and 2.
                            String[] subTables = animAlphaTable.split("@");

                            if (subTables.length > 0 && subTables[0].length() > 0) {
                                String[] alphaElements = subTables[0].split(",");
                                float[] alphas = new float[alphaElements.length];
                                for (int i = 0; i < alphaElements.length; ++i) {
                                    try {
                                        alphas[i] = Float.parseFloat(alphaElements[i]);
                                    } catch (NumberFormatException e) {
                                        alphas[i] = 0.0f;
                                        Logger.logException("animationAlphaTables Number Format Invalid ", e);
                                    }
                                }
                                if (alphaElements.length > 0) {
                                    stv.createAnimator(alphas, alphaElements.length / 2);
                                }
                            }
                            parent.addView(view);
                            applyAttributes(view, parseAttributes(node), parent);
                        } else
                        if (animationType == 3){
                            // one animation view per character
                            String[] subTables = animAlphaTable.split("@");
                            ArrayList<NeonTextView2> list = new ArrayList<>();
                            // Every character shares the first sub-table. When that sub-table is
                            // empty, alphas stays [0.0] and no animator is created below.
                            String[] alphaElements = subTables[0].split(",");
                            float[] alphas = new float[alphaElements.length];
                            if (subTables.length > 0 && subTables[0].length() > 0) {
                                for (int i = 0; i < alphaElements.length; ++i) {
                                    try {
                                        alphas[i] = Float.parseFloat(alphaElements[i]);
                                    } catch (NumberFormatException e) {
                                        alphas[i] = 0.0f;
                                        Logger.logException("animationAlphaTables Number Format Invalid ", e);
                                    }
                                }
                            }
                            // One Random supplies both the color picks and the delays in character
                            // order, so inserting a character shifts every later draw.
                            Random rand = new Random(randomSeed);
                            view = null;
                            int index = 0;
                            // Spaces get no view. Each other character gets its own view spanning
                            // [i, i + 1); both branches of end give i + 1, since at i = length - 1
                            // the length equals i + 1. The returned view is the last character's.
                            for (int i = 0; i < length; ++i) {
                                char ch = text.charAt(i);
                                if (ch != ' ') {
                                    NeonTextView2 ntv = new NeonTextView2(context);
                                    view = ntv;
                                    ntv.setNeonRenderMode(3);
                                    if (isVertical) {
                                        ntv.setVerticalText(true);
                                    }
                                    parent.addView(ntv);
                                    applyAttributes(ntv, parseAttributes(node), parent);
                                    ntv.setCharFlags(false, 0, text.length());
                                    int end = (i < (length -1)) ? (i + 1) : text.length();
                                    ntv.setCharFlags(true, i, end);
                                    list.add(ntv);
                                    // Sequential colors advance before use, so the first character
                                    // takes colors[1 % n]. With three colors the characters get
                                    // indices 1, 2, 0, 1, and setColorIndex receives 2, 3, 1, 2.
                                    if (colorType == (2 << 4)) {
                                        index = (index + 1) % colors.length;
                                        ntv.setTextColor(colors[index]);
                                        ntv.setColorIndex(index + 1);
                                    }
                                    if (colorType == (3 << 4)) {
                                        // Moves 1 to colors.length - 1 places ahead, so
                                        // neighbouring characters never share a color. For
                                        // example, with 4 colors, index 1 and a draw of 2 gives (1
                                        // + 3) % 4 = 0. nextInt needs a positive bound, so a
                                        // one-color list draws from 1 and stays at index 0.
                                        index = (index + (1 + rand.nextInt(Math.max(1, colors.length -1)))) % colors.length;
                                        ntv.setTextColor(colors[index]);
                                        ntv.setColorIndex(index + 1);
                                    }

                                    // Each character starts after its own random delay of 0 to 665
                                    // from the shared Random. With fewer than two alpha values, no
                                    // animator is created.
                                    if (alphaElements.length > 1) {
                                        int animationDelay = rand.nextInt(666);
                                        ntv.createOffsetAnimator(alphas, alphaElements.length / 2, animationDelay);
                                    }
                                }
                            }
                        } else
                        if (animationType == 2) {
                            // one animation view per character, up to animationStep views
                            String[] subTables = animAlphaTable.split("@");
                            ArrayList<NeonTextView2> list = new ArrayList<>();
                            // Random here feeds only the random color mode; this branch draws no
                            // delays.
                            Random rand = new Random(randomSeed);
                            view = null;
                            int index = 0;
                            int count = 0;
                            // Creates at most animationStep views. The first animationStep - 1
                            // non-space characters get one-character spans, and the last view
                            // covers from its character to the end of the text. For "AB CD" with
                            // step 2, view one spans [0, 1) and view two [1, 5). A step of 0 or
                            // less creates no view.
                            for (int i = 0; i < length; ++i) {
                                if (animationStep <= count) {
                                    break;
                                }
                                char ch = text.charAt(i);
                                if (ch != ' ') {
                                    NeonTextView2 ntv = new NeonTextView2(context);
                                    view = ntv;
                                    ntv.setNeonRenderMode(3);
                                    if (isVertical) {
                                        ntv.setVerticalText(true);
                                    }
                                    parent.addView(ntv);
                                    applyAttributes(ntv, parseAttributes(node), parent);
                                    ntv.setCharFlags(false, 0, text.length());
                                    int end = (count < (animationStep -1)) ? (i + 1) : text.length();
                                    ntv.setCharFlags(true, i, end);
                                    list.add(ntv);
                                    if (colorType == (2 << 4)) {
                                        index = (index + 1) % colors.length;
                                        ntv.setTextColor(colors[index]);
                                        ntv.setColorIndex(index + 1);
                                    }
                                    if (colorType == (3 << 4)) {
                                        index = (index + (1 + rand.nextInt(Math.max(1, colors.length -1)))) % colors.length;
                                        ntv.setTextColor(colors[index]);
                                        ntv.setColorIndex(index + 1);
                                    }

                                    // Sub-tables cycle by view count: with two sub-tables the
                                    // views use the first, second, first, and so on. An empty
                                    // sub-table leaves one 0.0 value and no animator.
                                    String[] alphaElements = subTables[count % subTables.length].split(",");
                                    float[] alphas = new float[alphaElements.length];

                                    if (subTables[count % subTables.length].length() > 0) {
                                        for (int j = 0; j < alphaElements.length; ++j) {
                                            try {
                                                alphas[j] = Float.parseFloat(alphaElements[j]);
                                            } catch (NumberFormatException e) {
                                                alphas[j] = 0.0f;
                                                Logger.logException("animationAlphaTables Number Format Invalid ", e);
                                            }
                                        }
                                    }
                                    if (alphaElements.length > 1) {
                                        ntv.createAnimator(alphas, alphaElements.length / 2);
                                    }
                                    ++count;
                                }
                            }
                        } else
                        if (animationType == 6){
                            // Picks one entry of AppUtils.getSpaceIndexes(text) with the seeded
                            // Random. The chosen span runs from that entry to one less than the
                            // next entry, or to the end of the text for the last entry. With more
                            // than one entry, a first view covers the rest of the text using
                            // colors[0], color index 1 and the first sub-table.
                            ArrayList<NeonTextView2> list = new ArrayList<>();
                            String[] subTables = animAlphaTable.split("@");
                            ArrayList<Integer> index = AppUtils.getSpaceIndexes(text);
                            Random rand = new Random(randomSeed);
                            int targetSpacePlace = rand.nextInt(index.size());
                            // one view for the whole text except the picked word
                            if (index.size() > 1) {
                                NeonTextView2 ntv = new NeonTextView2(context);
                                ntv.setNeonRenderMode(3);
                                if (isVertical) {
                                    ntv.setVerticalText(true);
                                }
                                parent.addView(ntv);
                                applyAttributes(ntv, parseAttributes(node), parent);
                                // Flags the whole text, then clears the chosen span with
                                // setCharFlags(false, ...), the reverse of what the chosen-word
                                // view below does.
                                ntv.setCharFlags(true, 0, text.length());
                                int start, end;
                                if (targetSpacePlace < (index.size() -1)) {
                                    start = index.get(targetSpacePlace);
                                    end = index.get(targetSpacePlace + 1) - 1;
                                } else {
                                    start = index.get(targetSpacePlace);
                                    end = text.length();
                                }
                                ntv.setCharFlags(false, start, end);
                                ntv.setTextColor(colors[0]);
                                ntv.setColorIndex(1);
                                list.add(ntv);
                                String[] alphaElements = subTables[0].split(",");
                                float[] alphas = new float[alphaElements.length];

                                if (subTables[0].length() > 0) {
                                    for (int j = 0; j < alphaElements.length; ++j) {
                                        try {
                                            alphas[j] = Float.parseFloat(alphaElements[j]);
                                        } catch (NumberFormatException e) {
                                            alphas[j] = 0.0f;
                                            Logger.logException("animationAlphaTables Number Format Invalid ", e);
                                        }
                                    }
                                }
                                if (alphaElements.length > 1) {
                                    ntv.createAnimator(alphas, alphaElements.length / 2);
                                }
                            }
                            // one view for the picked word
                            NeonTextView2 stv = new NeonTextView2(context);
                            // The chosen word's view is always created. It takes the last palette
                            // color, color index 2 and sub-table 1 modulo the count, so a single
                            // sub-table is reused. It is the view returned.
                            view = stv;
                            stv.setNeonRenderMode(3);
                            if (isVertical) {
                                stv.setVerticalText(true);
                            }
                            parent.addView(view);
                            applyAttributes(view, parseAttributes(node), parent);
                            stv.setCharFlags(false, 0, text.length());
                            int start, end;
                            if (targetSpacePlace < (index.size() -1)) {
                                start = index.get(targetSpacePlace);
                                end = index.get(targetSpacePlace + 1) - 1;
                            } else {
                                start = index.get(targetSpacePlace);
                                end = text.length();
                            }
                            stv.setCharFlags(true, start, end);
                            stv.setTextColor(colors[colors.length -1]);
                            stv.setColorIndex(2);
                            list.add(stv);
                            String[] alphaElements = subTables[1 % subTables.length].split(",");
                            float[] alphas = new float[alphaElements.length];

                            if (subTables[1 % subTables.length].length() > 0) {
                                for (int j = 0; j < alphaElements.length; ++j) {
                                    try {
                                        alphas[j] = Float.parseFloat(alphaElements[j]);
                                    } catch (NumberFormatException e) {
                                        alphas[j] = 0.0f;
                                        Logger.logException("animationAlphaTables Number Format Invalid ", e);
                                    }
                                }
                            }
                            if (alphaElements.length > 1) {
                                stv.createAnimator(alphas, alphaElements.length / 2);
                            }
                        } else
                        if (animationType == 4){
                            // one animation view per word
                            String[] subTables = animAlphaTable.split("@");
                            ArrayList<NeonTextView2> list = new ArrayList<>();
                            ArrayList<Integer> index = AppUtils.getSpaceIndexes(text);
                            view = null;

                            // One view per entry of the index list, each spanning from its entry
                            // to one less than the next, or to the end of the text. Sub-tables
                            // cycle by position, and every view gets the same start delay,
                            // delays[0]. The color index is always 1, and no text color is set
                            // here.
                            for (int i = 0; i < index.size(); ++i) {
                                NeonTextView2 stv = new NeonTextView2(context);
                                stv.setNeonRenderMode(3);
                                if (isVertical) {
                                    stv.setVerticalText(true);
                                }
                                parent.addView(stv);
                                applyAttributes(stv, parseAttributes(node), parent);
                                stv.setCharFlags(false, 0, text.length());
                                int start, end;
                                if (i < (index.size() -1)) {
                                    start = index.get(i);
                                    end = index.get(i + 1) - 1;
                                } else {
                                    start = index.get(i);
                                    end = text.length();
                                }
                                stv.setCharFlags(true, start, end);
                                stv.setColorIndex(1);
                                list.add(stv);
                                String[] alphaElements = subTables[i % subTables.length].split(",");
                                float[] alphas = new float[alphaElements.length];

                                if (subTables[i % subTables.length].length() > 0) {
                                    for (int j = 0; j < alphaElements.length; ++j) {
                                        try {
                                            alphas[j] = Float.parseFloat(alphaElements[j]);
                                        } catch (NumberFormatException e) {
                                            alphas[j] = 0.0f;
                                            Logger.logException("animationAlphaTables Number Format Invalid ", e);
                                        }
                                    }
                                }
                                if (alphaElements.length > 1) {
                                    int animationDelay = delays[0];
                                    stv.createOffsetAnimator(alphas, alphaElements.length / 2, animationDelay);
                                }
                                view = stv;
                            }
                        } else {
                            // random_lines (1) and random_words (5) have no branch in this mode
                            // and yield no view.
                            view = null;
                        }
                        break;

                    case 2:
                        // Mode 2 mirrors mode 1's empty and non-animated cases but uses render
                        // mode 1 on the view. Any animation type above 0 gets one invisible view
                        // instead of split views.
                        if (length == 0) {
                            // empty text: keep an invisible placeholder view
                            NeonTextView2 stv = new NeonTextView2(context);
                            view = stv;
                            stv.setNeonRenderMode(1);
                            if (isVertical) {
                                stv.setVerticalText(true);
                            }
                            stv.setVisibility(View.INVISIBLE);
                            parent.addView(view);
                            applyAttributes(view, parseAttributes(node), parent);

                        } else
                        if (animationType <= 0) {
                            // single view for the whole text
                            NeonTextView2 stv = new NeonTextView2(context);
                            view = stv;
                            stv.setNeonRenderMode(1);
                            if (isVertical) {
                                stv.setVerticalText(true);
                            }
                            String[] subTables = animAlphaTable.split("@");

                            if (subTables.length > 0 && subTables[0].length() > 0) {
                                String[] alphaElements = subTables[0].split(",");
                                float[] alphas = new float[alphaElements.length];
                                for (int i = 0; i < alphaElements.length; ++i) {
                                    try {
                                        alphas[i] = Float.parseFloat(alphaElements[i]);
                                    } catch (NumberFormatException e) {
                                        alphas[i] = 0.0f;
                                        Logger.logException("animationAlphaTables Number Format Invalid ", e);
                                    }
                                }
                                if (alphaElements.length > 0) {
                                    stv.createAnimator(alphas, alphaElements.length / 2);
                                }
                            }
                            parent.addView(view);
                            applyAttributes(view, parseAttributes(node), parent);
                        } else {
                            // animated text is laid out but kept invisible in this mode
                            NeonTextView2 stv = new NeonTextView2(context);
                            view = stv;
                            stv.setNeonRenderMode(1);
                            if (isVertical) {
                                stv.setVerticalText(true);
                            }
                            parent.addView(view);
                            applyAttributes(view, parseAttributes(node), parent);
                            // Hiding happens after applyAttributes, so a visibility attribute
                            // cannot undo it.
                            stv.setVisibility(View.INVISIBLE);

                        }

                        break;

                    // Mode 0 always creates one NeonTextView, whatever the animation settings, and
                    // hides it after applyAttributes when the text is empty.
                    case 0 :
                        NeonTextView stv = new NeonTextView(context);
                        view = stv;
                        if (isVertical) {
                            stv.setVerticalText(true);
                        }
                        parent.addView(view);
                        applyAttributes(view, parseAttributes(node), parent);

                        if (length == 0) {
                            stv.setVisibility(View.INVISIBLE);
                        }
                        break;

                }
                break;
            case 0:
                view = new InitImageView(context);
                parent.addView(view);
                applyAttributes(view, parseAttributes(node), parent);
                // Images are hidden in every mode but 0, after their attributes are applied, so a
                // visibility attribute cannot override it.
                if (renderMode != 0) {
                    view.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                Logger.log("Unsupported Elment " + node.getNodeName());
                break;
        }
        // A null view is expected for text that produced no views, and is also returned for
        // unsupported elements.
        if (view == null) {
            Logger.log(node.getNodeName() + " is null, rack or char animation");
        }
        // Children are inflated only into ViewGroup results and after this view's attributes.
        // Child ids therefore register on this view's ViewTag.
        if (view instanceof ViewGroup && node.hasChildNodes()) {
            inflateChildren(context, settings, node, (ViewGroup)view);
        }
        return view;
    }


    private void inflateChildren(Context context,
                                 NeonTemplateSettings settings,
                                 Node node,
                                 ViewGroup group) {
        // Walks child nodes in document order and inflates only element nodes, skipping text,
        // whitespace and comments. The order matters because RelativeLayout anchors must be
        // registered before they are referenced.
        Node child = null;

        // ⑤　すべての子要素について
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            child = children.item(i);

            // ⑤-２　子要素がElement（要素）の場合、その要素ノードに対応するViewを生成します。
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                inflateNode(context, settings, child, group);
            }
        }
    }

    private HashMap<String, String> parseAttributes(Node node) {
        // Copies every attribute into a new map, dropping a leading "android:" or "challa:", so
        // "android:layout_width" and plain "layout_width" both become "layout_width". If two
        // attributes reduce to the same key, the one visited later replaces the earlier. A fresh
        // map per call keeps changes made by applyAttributes from reaching other views.
        NamedNodeMap attributes = node.getAttributes();
        int size = attributes.getLength();
        HashMap<String, String> pairs = new HashMap<String, String>(size);

        // ⑤－３－１　属性ノードを処理します。
        for (int j = 0; j < size; ++j) {
            // ⑤－３－２　属性ノードを取得します。
            Node attr = attributes.item(j);

            String key = attr.getNodeName();

            if (key.startsWith("android:")) {
                key = key.substring(8);
            } else
			if (key.startsWith("challa:")) {
				key = key.substring(7);
			}

            // ⑤－３－３　Mapに取得した結果をセットします。
            pairs.put(key, attr.getNodeValue());
        }
        return pairs;
    }


    /**
     * Parses a comma separated list of colors; invalid entries become 0.<br>
     *
     * @param input String comma separated colors
     * @return int[] colors
     */
    public static int[] parseColorList(String input) {

        // String.split drops trailing empty strings, so an input of only commas such as ",," gives
        // a zero-length array. length is then forced to 1, and the single entry becomes "#000000",
        // opaque black. For a non-empty split, colors mirrors the split entry for entry.
        String[] colorStrArray = input.split(",");
        int length = colorStrArray.length > 0 ? colorStrArray.length : 1;
        String[] colors = new String[length];

        if (colorStrArray != null && colorStrArray.length > 0) {
            for (int i = 0; i < length; ++i) {
                if (colorStrArray.length > i) {
                    colors[i] = colorStrArray[i];
                } else {
                    colors[i] = "#000000";
                }
            }
        } else {
            for (int i = 0; i < length; ++i){
                colors[i] = "#000000";
            }
        }
        int[] colorArray = new int[length];
        // Color.parseColor does not trim, so "#ff0000, #00ff00" yields red followed by
        // Color.TRANSPARENT because of the leading space. Each bad entry is logged.
        for (int i = 0; i < length; ++i) {
            try {
                colorArray[i] = Color.parseColor(colors[i]);
            } catch (IllegalArgumentException e) {
                Logger.logException("color (" + colors[i] + ") is invalid", e);
                colorArray[i] = Color.TRANSPARENT;
            }
        }
        return colorArray;
    }

    public static int[] parseIntList(String input) {

        // Uses the same splitting rules as parseColorList, so an all-comma input gives the single
        // value 0. Integer.parseInt rejects spaces, so "100, 200" gives [100, 0] and logs the
        // second entry. NumberFormatException is caught through its superclass
        // IllegalArgumentException.
        String[] intStrArray = input.split(",");
        int length = intStrArray.length > 0 ? intStrArray.length : 1;
        String[] ints = new String[length];

        for (int i = 0; i < length; ++i) {
            if (intStrArray.length > i) {
                ints[i] = intStrArray[i];
            } else {
                ints[i] = "0";
            }
        }

        int[] intArray = new int[length];
        for (int i = 0; i < length; ++i) {
            try {
                intArray[i] = Integer.parseInt(ints[i]);
            } catch (IllegalArgumentException e) {
                Logger.logException("integer (" + ints[i] + ") is invalid", e);
                intArray[i] = 0;
            }
        }
        return intArray;
    }

    /**
     * Strips the "@+id/" or "@id/" prefix from an id attribute.<br>
     *
     * @param input 属性文字列
     * @return 戻り値
     */
    private String stripIdPrefix(String input) {
        // "@+id/title" and "@id/title" both become "title", so a declaration and a reference meet
        // under the same map key. Other strings, including plain names, pass through unchanged.
        if (input.startsWith("@+id/")) {
            return input.substring(5);
        } else if (input.startsWith("@id/")) {
            return input.substring(4);
        }
        return input;
    }

    public Document parseDocument(InputStream is) {

        // Parses the whole stream into a DOM and closes it in every case, so the caller gives up
        // the stream. Returns null after logging any IO, configuration or SAX failure. Other
        // runtime exceptions propagate after the stream is closed.
        DocumentBuilderFactory documentBuilderFactory = null;
        DocumentBuilder documentBuilder = null;
        Document document = null;
		try {
			// ①　ドキュメント解析のためのオブジェクトの操作準備（ビルダーの生成）
			documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// ★重要★必ず、名前空間サポートを許可して下さい。
			documentBuilderFactory.setNamespaceAware(true);
			documentBuilder = documentBuilderFactory.newDocumentBuilder();

			// ②　解析実行
			document = documentBuilder.parse(is);

        } catch (IOException e) {
            Logger.logException(" IOException", e);
        } catch (ParserConfigurationException e) {
            // DocumentBuilder オブジェクトが生成できなかった場合に発生
            Logger.logException(" ParserConfigurationException", e);
        } catch (SAXException e) {
            Logger.logException(" SAXException", e);
        } finally {
            if( is != null ){
                try{
                    is.close();
                } catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
        return document;
    }

    public void initAttributeHandlers() {
        // Replaces the handler table with a new one, dropping any entries put into
        // attributeHandlers since it was last built. Each handler checks the view's type itself
        // and ignores views it does not apply to.
        attributeHandlers = new HashMap<String, AttributeHandler>(30);
        // Values are lowercased and matched against the underscore forms listed. An unmatched
        // value reapplies the view's current scale type.
        attributeHandlers.put("scaleType", (view, value, parent, attributes) -> {
            if (view instanceof ImageView) {
                ImageView imageView = (ImageView) view;
                ImageView.ScaleType scaleType = imageView.getScaleType();
                switch (value.toLowerCase()) {
                    case "center":
                        scaleType = ImageView.ScaleType.CENTER;
                        break;
                    case "center_crop":
                        scaleType = ImageView.ScaleType.CENTER_CROP;
                        break;
                    case "center_inside":
                        scaleType = ImageView.ScaleType.CENTER_INSIDE;
                        break;
                    case "fit_center":
                        scaleType = ImageView.ScaleType.FIT_CENTER;
                        break;
                    case "fit_end":
                        scaleType = ImageView.ScaleType.FIT_END;
                        break;
                    case "fit_start":
                        scaleType = ImageView.ScaleType.FIT_START;
                        break;
                    case "fit_xy":
                        scaleType = ImageView.ScaleType.FIT_XY;
                        break;
                    case "matrix":
                        scaleType = ImageView.ScaleType.MATRIX;
                }
                imageView.setScaleType(scaleType);
            }
        });

        // Only "vertical" gives VERTICAL. Any other value, including "Vertical", sets HORIZONTAL.
        attributeHandlers.put("orientation", (view, value, parent, attributes) -> {
            if (view instanceof LinearLayout) {
                ((LinearLayout) view).setOrientation(value.equals("vertical") ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            }
        });

        // Text is unescaped and set as both text and hint. For an EditText that also has a hint
        // attribute, whichever handler runs last in map order wins.
        attributeHandlers.put("text", (view, value, parent, attributes) -> {
            if (view instanceof TextView) {
                String text = JsonUtils.unescapeString(value);
                ((TextView) view).setText(text);
                ((TextView) view).setHint(text);
            }
        });

        // The converted pixel value is multiplied by density and passed as raw pixels, so Android
        // adds no further scaling: 20 pixels at density 1.5 sets 30 px.
        attributeHandlers.put("textSize", (view, value, parent, attributes) -> {
            if (view instanceof TextView) {
                ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, density * DimensionConverter.toPixels(value, view.getResources().getDisplayMetrics()));
            }
        });

        // NeonTextView is excluded, so its color is never set from this attribute. Other TextViews
        // parse the value with parseColor, which throws on an invalid value.
        attributeHandlers.put("textColor", (view, value, parent, attributes) -> {
            if (!(view instanceof NeonTextView) && view instanceof TextView) {
                ((TextView) view).setTextColor(parseColor(view, value));
            }
        });

        // "bold" is checked first, so "bold|italic" yields BOLD alone, and ITALIC applies only
        // when bold is absent. A null typeface keeps the default family in that style.
        attributeHandlers.put("textStyle", (view, value, parent, attributes) -> {
            if (view instanceof TextView) {
                int style = Typeface.NORMAL;
                if (value.contains("bold")) {
                    style |= Typeface.BOLD;
                } else if (value.contains("italic")) {
                    style |= Typeface.ITALIC;
                }
                ((TextView) view).setTypeface(null, style);
            }
        });

        // Above KitKat the view's text alignment is set, which works for any View. On older
        // versions the view is cast to TextView, so there the key may appear only on text
        // elements. "right" and "textEnd" map to the end, "center" to center, and everything else
        // to the start.
        attributeHandlers.put("textAlignment", (view, value, parent, attributes) -> {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                switch (value) {
                    case "center":
                        view.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        break;
                    case "right":
                    case "textEnd":
                        view.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                        break;
                    default:
                        view.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                        break;
                }
            } else {
                switch (value) {
                    case "center":
                        ((TextView) view).setGravity(Gravity.CENTER);
                        break;
                    case "right":
                    case "textEnd":
                        ((TextView) view).setGravity(Gravity.RIGHT);
                        break;
                    default:
                        ((TextView) view).setGravity(Gravity.LEFT);
                        break;
                }

            }
        });

        // The value is not read; the key's presence alone calls setSingleLine().
        attributeHandlers.put("singleLine", (view, value, parent, attributes) -> {
            if (view instanceof TextView) {
                ((TextView) view).setSingleLine();
            }
        });

        // Only EditText takes a hint here, although the text handler also sets a hint on any
        // TextView.
        attributeHandlers.put("hint", (view, value, parent, attributes) -> {
            if (view instanceof EditText) ((EditText) view).setHint(value);
        });

        // TextView is tested first, then LinearLayout and RelativeLayout; other view types ignore
        // the key. This sets the view's own content gravity, unlike layout_gravity, which
        // applyAttributes writes into the layout params.
        attributeHandlers.put("gravity", (view, value, parent, attributes) -> {
            int gravity = parseGravity(value);
            if (view instanceof TextView) {
                ((TextView) view).setGravity(gravity);
            } else if (view instanceof LinearLayout) {
                ((LinearLayout) view).setGravity(gravity);
            } else if (view instanceof RelativeLayout) {
                ((RelativeLayout) view).setGravity(gravity);
            }
        });

        // Only an InitImageView with a "@drawable/" value is handled: the ten-character prefix is
        // dropped and the bare name is looked up. A missing resource is logged instead of thrown,
        // and other src forms are ignored.
        attributeHandlers.put("src", (view, value, parent, attributes) -> {
            if (view instanceof InitImageView) {
                if (value.startsWith("@drawable/")) {
                    String s = value.substring(10);
                    try {
                        ((ImageView) view).setImageDrawable(loadDrawable(view, s));
                    } catch (Resources.NotFoundException e) {
                        Logger.log(s + "resource not found. ");
                    }
                }
            }
        });

        // Lowercased first. "gone" and "invisible" hide the view, and any other value, even an
        // unknown word, makes it visible. Where inflateNode hides a view after applyAttributes,
        // that hiding wins.
        attributeHandlers.put("visibility",(view, value, parent, attributes) -> {
            value = value.toLowerCase();
            view.setVisibility(value.equals("gone") ? View.GONE : value.equals("invisible") ? View.INVISIBLE : View.VISIBLE);
        });

        // Only TextViews are handled. A value without the "@font/" prefix is logged and leaves the
        // typeface unchanged, as does a name for which resolveIntField returns a negative result.
        attributeHandlers.put("fontFamily", (view, value, parent, attributes) -> {

            if (view instanceof TextView) {

                if (value.startsWith("@font/")) {
                    // Needs a name after the slash, and that name must be a static int field of
                    // R.font. The full "@font/..." value is passed on to FontManager.
                    String[] strings = value.split("/");
                    final String fontName = strings[1];
                    if (resolveIntField(fontName, R.font.class) < 0) {
                        Logger.log("Missing Font or dowonload ??? " +  value);
                    } else {

                        Typeface typeface = FontManager.getInstance().getTypeface(view.getContext(), value);
                        ((TextView) view).setTypeface(typeface);

                    }

                } else {
                    Logger.log("Invalid Font Resource ID " + value);
                }
            }
        });

        // Only the exact string "true" enables clipping; any other value, including "TRUE",
        // disables it.
        attributeHandlers.put("clipChildren", (view, value, parent, attributes) -> {
            if (view instanceof ViewGroup) {
                ((ViewGroup) view).setClipChildren(value.equals("true"));
            }
        });

        // As with clipChildren, only the exact string "true" turns it on.
        attributeHandlers.put("clipToPadding", (view, value, parent, attributes) -> {
            if (view instanceof ViewGroup) {
                ((ViewGroup) view).setClipToPadding(value.equals("true"));
            }
        });

        // NeonTextView2 is checked before NeonTextView, so a view matching both types takes the
        // first branch. Only "true" turns the outline on.
        attributeHandlers.put("drawOutline", (view, value, parent, attributes) -> {
            if (view instanceof NeonTextView2) {
                ((NeonTextView2) view).setDrawOutline(value.equals("true"));
            } else if (view instanceof NeonTextView) {
                ((NeonTextView) view).setDrawOutline(value.equals("true"));
            }
        });

        // Widths are plain numbers, not dimension strings, and are multiplied by density: "2" at
        // density 1.5 sets 3.0. A non-numeric value is logged and ignored.
        attributeHandlers.put("neonStrokeWidth", (view, value, parent, attributes) -> {
            try {
                if (view instanceof NeonTextView2) {
                    ((NeonTextView2) view).setStrokeWidth(Float.parseFloat(value) * density);
                } else if (view instanceof NeonTextView) {
                    ((NeonTextView) view).setStrokeWidth(Float.parseFloat(value) * density);
                }
            } catch (NumberFormatException e) {
                Logger.logException("Number Format invalid ", e);
            }
        });

        // Parses the value as neonStrokeWidth does, but calls updateStrokeWidth on NeonTextView2
        // and setStrokeWidthAndRefresh on NeonTextView.
        attributeHandlers.put("addStrokeWidth", (view, value, parent, attributes) -> {
            try {
                if (view instanceof NeonTextView2) {
                    ((NeonTextView2) view).updateStrokeWidth(Float.parseFloat(value) * density);
                } else if (view instanceof NeonTextView) {
                    ((NeonTextView) view).setStrokeWidthAndRefresh(Float.parseFloat(value) * density);

                }
            } catch (NumberFormatException e) {
                Logger.logException("Number Format invalid ", e);
            }
        });

        // Applies only to NeonTextView2; other views ignore the key. The value is scaled by
        // density like the other stroke widths.
        attributeHandlers.put("shadeStrokeWidth", (view, value, parent, attributes) -> {
            try {
                if (view instanceof NeonTextView2) {
                    ((NeonTextView2) view).setShadeStrokeWidth(Float.parseFloat(value) * density);
                }
            } catch (NumberFormatException e) {
                Logger.logException("Number Format invalid ", e);
            }
        });

        // For split text views, inflateNode may call setColorIndex after applyAttributes,
        // replacing the value set here.
        attributeHandlers.put("colorIndex", (view, value, parent, attributes) -> {
            try {
                if (view instanceof NeonTextView2) {
                    ((NeonTextView2) view).setColorIndex(Integer.parseInt(value));
                }
            } catch (NumberFormatException e) {
                Logger.logException("Number Format invalid ", e);
            }
        });

    }
}
