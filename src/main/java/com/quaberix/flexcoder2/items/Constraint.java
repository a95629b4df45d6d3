/*
 * Holds one axis of a layout rule for a FlexItem and turns it into positions and sizes. A rule is
 * one of a fixed set of kinds named by a FlexItem key string: aligned to the parent, placed
 * relative to a sibling found by id, a percentage of a sibling's width or height, wrap content, or
 * the custom default. applyHorizontal and applyVertical clear the axis state and set the single
 * flag or id the key names, and horizontalType and verticalType read the kind back by checking
 * those fields in a fixed order. toJson/fromJson and writeXml/readXml save and restore the rule
 * through those same paths. The compute methods combine the stored fields with the parent origin
 * and a sibling's paint position and size to give the item's offset and extent.
 */
package com.quaberix.flexcoder2.items;

import com.google.gson.JsonObject;
import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.managers.IdMapper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Constraint {
    // true: this constraint places the item along the Y axis, false: along the X axis
    public boolean vertical = false;

    /**
     * The apply methods set this only for the keyCustom key; horizontalType and verticalType never
     * test it, so they report keyCustom only because no other field is set.
     */
    public boolean matchParent = false;
    /**
     * Checked first by horizontalType and verticalType, so it wins over any other field left set;
     * toJson also drops the margin for this kind.
     */
    public boolean wrapContent = false;

    /**
     * Percent of the reference item's dimension, used as value * percentValue / 100 with integer
     * division, so 50 on a width of 333 gives 166; toJson writes it only when above zero.
     */
    public int percentValue = 0;
    /**
     * Which dimension of the percent reference to read; the compute methods act only on the exact
     * strings "Width" and "Height", and any other value leaves their fallback result.
     */
    public String objectProperty = "";
    /**
     * Id of the sibling used for a percent rule on either axis; -1 means none, the same sentinel
     * used by every other id field here.
     */
    public int percentRefId = -1;

    /**
     * Horizontal state: three parent flags and five sibling ids; applyHorizontal clears all of
     * them and then sets at most one.
     */
    public boolean left = false;
    public boolean right = false;
    public boolean centerHorizontal = false;
    public int rightOfId = -1;
    public int leftOfId = -1;
    public int belowId = -1;
    public int aboveId = -1;
    public int centerHorizontalId = -1;
    /**
     * Margin kept as text and turned into pixels by horizontalMarginPixels; toJson treats the
     * exact string "0" as no margin and omits it.
     */
    public String horizontalMargin = "0";
    /**
     * Vertical counterpart of the horizontal fields above, cleared and set the same way by
     * applyVertical.
     */
    public boolean top = false;
    public boolean bottom = false;
    public boolean centerVertical = false;
    public int alignTopId = -1;
    public int alignBottomId = -1;
    public int alignLeftId = -1;
    public int alignRightId = -1;
    public int centerVerticalId = -1;
    public String verticalMargin = "0";

    /**
     * Item this rule positions; its parentItem supplies the parent origin, the relativeLayout and
     * the sibling lookup used by the compute and target methods.
     */
    public FlexItem view;

    /**
     * The axis is fixed here, and every serialize, apply and compute method switches on it.
     */
    public Constraint(FlexItem view, boolean vertical){
        this.view = view;
        this.vertical = vertical;
    }

    /**
     * Builds a compact object: Type always, ObjectId only when the target resolves, ObjectProperty
     * and PercentValue only for a percent rule with a property set, and Margin only when it is not
     * "0" and the kind is not wrap content. For example a below rule on item 5 with margin "10"
     * gives Type keyBelow, ObjectId 5 and Margin "10".
     */
    public JsonObject toJson(){
        JsonObject item = new JsonObject();
        String type = "";

        if(vertical){
            type = verticalType();
            item.addProperty("Type", type);

            FlexItem target = verticalTarget();
            if(target != null) {
                item.addProperty("ObjectId", target.id);
                // The property is written only for the percent kind, so an objectProperty left
                // over from an earlier percent rule never reaches the output for another kind.
                if(objectProperty.compareTo("") != 0 && type.compareTo(FlexItem.keyPercent) == 0){
                    item.addProperty("ObjectProperty", "" + objectProperty);
                    if(percentValue > 0){
                        item.addProperty("PercentValue", "" + percentValue);
                    }
                }
            }
            // These early returns keep the default margin and any wrap-content margin out of the
            // output; fromJson restores a missing Margin as "0".
            if(verticalMargin.compareTo("0") == 0) return item;
            if(type.compareTo(FlexItem.keyWrapContent) == 0) return item;
            item.addProperty("Margin", "" + verticalMargin);
            return item;
        }
        else {
            type = horizontalType();
            item.addProperty("Type", type);

            FlexItem target = horizontalTarget();
            if(target != null) {
                item.addProperty("ObjectId", target.id);
                if(objectProperty.compareTo("") != 0 && type.compareTo(FlexItem.keyPercent) == 0){
                    item.addProperty("ObjectProperty", "" + objectProperty);
                    if(percentValue > 0){
                        item.addProperty("PercentValue", "" + percentValue);
                    }
                }
            }
            if(horizontalMargin.compareTo("0") == 0) return item;
            if(type.compareTo(FlexItem.keyWrapContent) == 0) return item;
            item.addProperty("Margin", "" + horizontalMargin);
            return item;
        }
    }
    /**
     * Reads what toJson writes. Type is required: json.get returns null for an absent key, so
     * getAsString would throw. Absent optional keys fall back to margin "0", id -1, property ""
     * and percent 0, and the ObjectId is used as stored, unlike readXml, which maps it through
     * IdMapper.
     */
    public void fromJson(JsonObject json){
        String type = json.get("Type").getAsString();
        String margin = "0";
        if(json.get("Margin") != null) margin = json.get("Margin").getAsString();
        int objectId = -1;
        if(json.get("ObjectId") != null) objectId = json.get("ObjectId").getAsInt();
        String objProperty = "";
        if(json.get("ObjectProperty") != null) objProperty = json.get("ObjectProperty").getAsString();
        int percent = 0;
        if(json.get("PercentValue") != null) percent = json.get("PercentValue").getAsInt();

        if(vertical){
            applyVertical(type, objectId, margin, percent, objProperty);
        } else {
            applyHorizontal(type, objectId, margin, percent, objProperty);
        }
    }
    /**
     * Resets the whole horizontal state and the kind fields, then sets the single field the key
     * names, so a rule never carries two kinds. An unknown key leaves everything cleared, which
     * horizontalType then reports as keyCustom. A null margin returns before any change, leaving
     * the old rule intact. The target id is stored only for sibling and percent kinds;
     * parent-relative kinds ignore it.
     */
    public void applyHorizontal(String constraint, int target,String margin, int percentValue, String objectProperty){
        if(margin == null) return;
        this.percentValue = percentValue;
        this.objectProperty = objectProperty;
        matchParent = false;
        wrapContent = false;
        percentRefId = -1;
        rightOfId = -1;
        leftOfId = -1;
        alignLeftId = -1;
        alignRightId = -1;
        centerHorizontalId = -1;
        left = false;
        right = false;
        centerHorizontal = false;
        // Keys are compared exactly with compareTo, so a null constraint string throws here.
        if(constraint.compareTo(FlexItem.keyAlignParentLeft) == 0){
            left = true;
        } else if (constraint.compareTo(FlexItem.keyAlignParentRight) == 0){
            right = true;
        } else if(constraint.compareTo(FlexItem.keyCenterHorizontal) == 0){
            centerHorizontal = true;
        } else if(constraint.compareTo(FlexItem.keyToRightOf) == 0){
            rightOfId = target;
        } else if (constraint.compareTo(FlexItem.keyToLeftOf) == 0){
            leftOfId = target;
        } else if (constraint.compareTo(FlexItem.keyAlignLeft) == 0){
            alignLeftId = target;
        } else if (constraint.compareTo(FlexItem.keyAlignRight) == 0){
            alignRightId = target;
        } else if (constraint.compareTo(FlexItem.keyAlignHorizontalCenter) == 0){
            centerHorizontalId = target;
        } else if (constraint.compareTo(FlexItem.keyCustom) == 0){
            matchParent = true;
        } else if (constraint.compareTo(FlexItem.keyWrapContent) == 0){
            wrapContent = true;
        } else if (constraint.compareTo(FlexItem.keyPercent) == 0){
            percentRefId = target;
        }
        // The margin is stored for every kind, even where toJson later drops it.
        horizontalMargin = margin;
    }

    /**
     * Convenience form taking the item itself; a null item becomes the -1 sentinel, so a sibling
     * kind then reads back as keyCustom rather than as that kind.
     */
    public void applyHorizontal(String constraint, FlexItem target, String margin, int percent, String objectProperty){
        applyHorizontal(constraint, (target != null) ? target.getId() : -1, margin, percent, objectProperty);
    }

    /**
     * Unlike toJson, writes every attribute each time: ObjectId -1 when the target does not
     * resolve, the margin even when "0", and PercentValue and ObjectProperty whatever the kind.
     */
    public void writeXml(Document document, Element element){
        if(vertical){
            element.setAttribute("Type", "" + verticalType());

            FlexItem target = verticalTarget();
            if(target != null) element.setAttribute("ObjectId", "" + target.id);
            else element.setAttribute("ObjectId", "-1");
            element.setAttribute("Margin", "" + verticalMargin);
        }
        else {
            element.setAttribute("Type", "" + horizontalType());

            FlexItem target = horizontalTarget();
            if(target != null) element.setAttribute("ObjectId", "" + target.id);
            else element.setAttribute("ObjectId", "-1");
            element.setAttribute("Margin", "" + horizontalMargin);
        }
        element.setAttribute("PercentValue", "" + percentValue);
        element.setAttribute("ObjectProperty", "" + objectProperty);
    }

    /**
     * Reads the attributes writeXml produces, passing the stored ObjectId through IdMapper's
     * itemIds table before use. A missing Type attribute makes getNamedItem return null and
     * throws, and a non-numeric ObjectId or PercentValue throws NumberFormatException.
     */
    public void readXml(Node node){
        NamedNodeMap attributes = node.getAttributes();

        String constraint = attributes.getNamedItem("Type").getNodeValue();

        int target = -1;
        if(attributes.getNamedItem("ObjectId") != null) {
            int oldId = Integer.parseInt(attributes.getNamedItem("ObjectId").getNodeValue());
            target = IdMapper.getInstance().getMapped(IdMapper.itemIds, oldId);
        }

        String margin = "0";
        String objProperty = "";
        // A missing PercentValue keeps this object's current percent instead of resetting it to 0
        // as fromJson does.
        int percentage = percentValue;

        if(attributes.getNamedItem("ObjectProperty") != null) objProperty = attributes.getNamedItem("ObjectProperty").getNodeValue();
        if(attributes.getNamedItem("PercentValue") != null) percentage = Integer.parseInt(attributes.getNamedItem("PercentValue").getNodeValue());
        if(attributes.getNamedItem("Margin") != null) margin = attributes.getNamedItem("Margin").getNodeValue();

        if(vertical){
            applyVertical(constraint, target, margin, percentage, objProperty);
        }
        else {
            applyHorizontal(constraint, target, margin, percentage, objProperty);
        }
    }

    /**
     * Derives the kind from the fields in a fixed priority: wrap content, then parent flags, then
     * sibling ids, then percent, else keyCustom. Because the apply methods set only one field, the
     * order matters only when the public fields are changed directly.
     */
    public String horizontalType(){
        if (wrapContent) return FlexItem.keyWrapContent;
        else if (left) return FlexItem.keyAlignParentLeft;
        else if (right) return FlexItem.keyAlignParentRight;
        else if (centerHorizontal) return FlexItem.keyCenterHorizontal;
        else if (rightOfId != -1) return FlexItem.keyToRightOf;
        else if (leftOfId != -1) return FlexItem.keyToLeftOf;
        else if (alignLeftId != -1) return FlexItem.keyAlignLeft;
        else if (alignRightId != -1) return FlexItem.keyAlignRight;
        else if (centerHorizontalId != -1) return FlexItem.keyAlignHorizontalCenter;
        else if (percentRefId != -1) return FlexItem.keyPercent;
        return FlexItem.keyCustom;
    }

    /**
     * Same reset-then-set scheme as applyHorizontal for the vertical fields. Both methods clear
     * matchParent, wrapContent and percentRefId, which each Constraint holds only for its own
     * axis.
     */
    public void applyVertical(String constraint, int target, String margin, int percentValue, String objectProperty){
        if(margin == null) return;
        this.percentValue = percentValue;
        this.objectProperty = objectProperty;
        matchParent = false;
        wrapContent = false;
        percentRefId = -1;
        belowId = -1;
        aboveId = -1;
        alignTopId = -1;
        alignBottomId = -1;
        centerVerticalId = -1;
        top = false;
        bottom = false;
        centerVertical = false;

        if(constraint.compareTo(FlexItem.keyAlignParentTop) == 0){
            top = true;
        } else if (constraint.compareTo(FlexItem.keyAlignParentBottom) == 0){
            bottom = true;
        } else if(constraint.compareTo(FlexItem.keyCenterVertical) == 0){
            centerVertical = true;
        } else if(constraint.compareTo(FlexItem.keyAbove) == 0){
            aboveId = target;
        } else if (constraint.compareTo(FlexItem.keyBelow) == 0){
            belowId = target;
        } else if (constraint.compareTo(FlexItem.keyAlignTop) == 0){
            alignTopId = target;
        } else if (constraint.compareTo(FlexItem.keyAlignBottom) == 0){
            alignBottomId = target;
        } else if (constraint.compareTo(FlexItem.keyAlignVerticalCenter) == 0){
            centerVerticalId = target;
        } else if (constraint.compareTo(FlexItem.keyCustom) == 0){
            matchParent = true;
        } else if (constraint.compareTo(FlexItem.keyWrapContent) == 0){
            wrapContent = true;
        }  else if (constraint.compareTo(FlexItem.keyPercent) == 0){
            percentRefId = target;
        }
        verticalMargin = margin;
    }

    /**
     * A null item stores -1 as the target, as in the horizontal form.
     */
    public void applyVertical(String constraint, FlexItem target, String margin, int percent, String objectProperty){
        applyVertical(constraint, (target != null) ? target.getId() : -1, margin, percent, objectProperty);
    }

    /**
     * Pixel conversion is delegated to the static DynamicActivity.instance, which must be set
     * before any compute method runs.
     */
    public int horizontalMarginPixels(){
        return DynamicActivity.instance.parseDimension(horizontalMargin);
    }

    public int verticalMarginPixels(){
        return DynamicActivity.instance.parseDimension(verticalMargin);
    }

    // Y extent relative to the item's own position; -1 from a branch means "fall back to the stored value"
    public int computeHeight(){
        // The margin is read even for a gone item, whose result is forced to 0 below anyway.
        int margin = verticalMarginPixels();
        int y = -1;

        // parentY stays 0 when the item has no parent page.
        FlexItem parentItem = view.parentItem;
        int parentY = 0;
        if (parentItem != null) parentY = parentItem.positionY;
        // Most branches compute a bottom edge in the same coordinates as positionY, which is
        // subtracted at the end. For example a bottom rule with parentY 0, relative height 800,
        // margin 16 and positionY 100 gives 784, then a height of 684.
        if (matchParent){
            // Adding positionY here cancels the later subtraction, leaving parentY plus margin as
            // the height.
            y = parentY + margin + view.positionY;
        } else if(wrapContent){
            // Likewise cancels out, so the height is exactly getWrapContentHeight().
            y = view.getWrapContentHeight() + view.positionY;
        } else if (top) {
            y = parentY + margin + view.positionY;
        } else if (bottom){
            y = parentY + view.getRelativeHeight() - margin;
        } else if (centerVertical){
            int relativeHeight = view.getRelativeHeight();
            // With parentY 0, relative height 800 and margin 0 this gives 400 before positionY is
            // subtracted.
            y = parentY + (relativeHeight) / 2 + margin;
        } else if (alignBottomId != -1){
            // Each sibling branch leaves y at -1 when the sibling is not found, so the stored
            // wrapContentHeight is used at the end.
            FlexItem item = view.parentItem.findItemById(alignBottomId);
            y = -1;
            if (item != null){
                int top = item.getPaintPositionY();
                int bottom  = item.getPaintHeight();
                y = top + bottom - margin ;
            }
        } else if (alignTopId != -1){
            FlexItem item = view.parentItem.findItemById(alignTopId);
            y = -1;
            if (item != null){
                int top = item.getPaintPositionY();
                y = top + margin;
            }
        } else if (centerVerticalId != -1){
            FlexItem item = view.parentItem.findItemById(centerVerticalId);
            y = -1;
            if (item != null){
                int top = item.getPaintPositionY();
                int height = item.getPaintHeight();
                y = top + height / 2 - margin;
            }
        } else if (belowId != -1){
            FlexItem item = view.parentItem.findItemById(belowId);
            y = -1;
            if (item != null){
                // A sibling at y 50 with height 40 and margin 10 gives 100; for an item at
                // positionY 60 the height is 40.
                y = item.getPaintPositionY() + item.getPaintHeight() + margin;
            }
        } else if (aboveId != -1){
            FlexItem item = view.parentItem.findItemById(aboveId);
            y = -1;
            if (item != null){
                int top = item.getPaintPositionY();
                y = top - margin;
            }
        } else if (percentRefId != -1){
            // A Width reference of 300 at 50% gives 150 plus positionY minus margin, so with
            // margin 0 the height is 150. A missing reference or any other property leaves y at
            // -1.
            FlexItem ref = view.parentItem.findItemById(percentRefId);
            if(ref != null){
                if (objectProperty.compareTo("Width") == 0){
                    int relativeHeight = ref.getPaintWidth();
                    y = (relativeHeight * percentValue / 100)   + view.positionY - margin;
                } else if (objectProperty.compareTo("Height") == 0){
                    int relativeHeight = ref.getPaintHeight();
                    y = (relativeHeight * percentValue / 100)   + view.positionY - margin;
                }
            }
        }
        // A gone item always measures 0; otherwise a -1 from any branch is replaced by the
        // wrapContentHeight field instead of having positionY subtracted.
        if(view.getGone() == false) {
            y = (y != -1) ? y - view.positionY : view.wrapContentHeight;
        } else {
            y = 0;
        }
        return y;
    }

    // Absolute X position; keeps the current position when the referenced item is missing
    public int computeLeftOffset(){
        // A gone item is placed with no margin but still goes through the same rule.
        int margin = 0;
        if(view.getGone() == false)  margin = horizontalMarginPixels();
        // Starting from the current X means a missing sibling or an unmatched percent property
        // keeps the item where it is.
        int x = view.positionX;
        FlexItem parentItem = view.parentItem;
        int parentX = 0;
        if (parentItem != null) parentX = parentItem.positionX;

        if (matchParent){
            x = parentX + margin;
        } else if (left){
            x = parentX + margin;
        } else if (right){
            // With parentX 0, relative width 400, paint width 100 and margin 8 this gives 292, so
            // the right edge sits at 392, 8 pixels inside 400.
            x = parentX + view.getRelativeWidth() - view.getPaintWidth() - margin;
        } else if (centerHorizontal){
            // The same numbers give (400 - 100) / 2 + 8 = 158; the margin shifts the item right,
            // and an odd leftover is truncated by integer division.
            x =   parentX + (view.getRelativeWidth() - view.getPaintWidth()) / 2 + margin;
        } else if (alignRightId != -1){
            FlexItem item = view.parentItem.findItemById(alignRightId);
            if (item != null){
                int itemX = item.getPaintPositionX();
                int itemWidth = item.getPaintWidth();
                x  = itemX + itemWidth - view.getPaintWidth() - margin;
            }
        } else if (alignLeftId != -1){
            FlexItem item = view.parentItem.findItemById(alignLeftId);
            if (item != null){
                int itemX = item.getPaintPositionX();
                x  = itemX + margin;
            }
        } else if (centerHorizontalId != -1){
            FlexItem item = view.parentItem.findItemById(centerHorizontalId);
            if (item != null){
                int itemX = item.getPaintPositionX();
                int itemWidth = item.getPaintWidth();
                int paintWidth = view.getPaintWidth();
                // Centering on a sibling subtracts the margin, while centering in the parent adds
                // it.
                x  = itemX + (itemWidth - paintWidth) / 2 - margin;
            }
        } else if (rightOfId != -1){
            FlexItem item = view.parentItem.findItemById(rightOfId);
            if (item != null){
                int paintPositionX = item.getPaintPositionX();
                int paintWidth = item.getPaintWidth();
                int itemX = item.getPaintPositionX();
                int itemWidth = item.getPaintWidth();
                // The item starts at the sibling's right edge plus the margin; the item's own
                // width does not enter.
                x  = itemX + itemWidth + margin;
            }
        } else if (leftOfId != -1){
            FlexItem item = view.parentItem.findItemById(leftOfId);
            if (item != null){
                int itemX = item.getPaintPositionX();
                // Subtracting the item's own paint width puts its right edge margin pixels before
                // the sibling's left edge.
                x  = itemX - view.getPaintWidth() - margin;
            }
        } else if (percentRefId != -1){
            FlexItem ref = view.parentItem.findItemById(percentRefId);
            if(ref != null){
                if (objectProperty.compareTo("Width") == 0){
                    int relativeWidth = ref.getPaintWidth();
                    // Percent offsets are the raw percentage of the reference dimension, with no
                    // parent origin and no margin, so 50% of a width of 333 gives 166.
                    x = (relativeWidth * percentValue / 100)  ;
                } else if (objectProperty.compareTo("Height") == 0){
                    int relativeWidth = ref.getPaintHeight();
                    x = (relativeWidth * percentValue / 100);
                }
            }
        }
        return x;
    }

    // Absolute Y position; keeps the current position when the referenced item is missing
    public int computeTopOffset(){
        int margin = 0;
        // Mirrors computeLeftOffset on the Y axis, with the same rules for gone items and missing
        // siblings.
        if(view.getGone() == false) margin = verticalMarginPixels();
        int y = view.positionY;
        FlexItem parentItem = view.parentItem;
        int parentY = 0;
        if (parentItem != null) parentY = parentItem.positionY;
        if (matchParent){
            y = parentY + margin;
        } else if (top){
            y = parentY + margin;
        } else if (bottom){
            // With parentY 0, relative height 800, paint height 50 and margin 16 this gives 734,
            // putting the bottom edge at 784.
            y = parentY + view.getRelativeHeight() - view.getPaintHeight() - margin ;
        } else if (centerVertical){
            int relativeHeight = view.getRelativeHeight();
            int paintHeight = view.getPaintHeight();
            y = (parentY + (view.getRelativeHeight() - view.getPaintHeight()) / 2 + margin);
        } else if (alignBottomId != -1){
            FlexItem item = view.parentItem.findItemById(alignBottomId);
            if (item != null){
                int top = item.getPaintPositionY();
                int bottom  = item.getPaintHeight();
                y = top + bottom - view.getPaintHeight() - margin;
            }
        } else if (alignTopId != -1){
            FlexItem item = view.parentItem.findItemById(alignTopId);
            if (item != null){
                int top = item.getPaintPositionY();
                y = top + margin;
            }
        } else if (centerVerticalId != -1){
            FlexItem item = view.parentItem.findItemById(centerVerticalId);
            if (item != null){
                int top = item.getPaintPositionY();
                int bottom  = item.getPaintHeight();
                int paintHeight = view.getPaintHeight();
                // As in the horizontal case, centering on a sibling subtracts the margin.
                y = top + (bottom - paintHeight) / 2 - margin;
            }
        } else if (belowId != -1){
            FlexItem item = view.parentItem.findItemById(belowId);
            if (item != null){
                int itemY = item.getPaintPositionY();
                int itemHeight = item.getPaintHeight();
                y = itemY + itemHeight + margin ;
            }
        } else if (aboveId != -1){
            FlexItem item = view.parentItem.findItemById(aboveId);
            if (item != null){
                int top = item.getPaintPositionY();
                // The item's bottom edge is placed at the sibling's top, and the next line moves
                // it up by the margin.
                y = top - view.getPaintHeight();
                y -= margin;
            }
        } else if (percentRefId != -1){
            FlexItem ref = view.parentItem.findItemById(percentRefId);
            if(ref != null){
                if (objectProperty.compareTo("Width") == 0){
                    int relativeHeight = ref.getPaintWidth();
                    // Percent again gives a raw value with neither parent origin nor margin.
                    y = (relativeHeight * percentValue / 100);
                } else if (objectProperty.compareTo("Height") == 0){
                    int relativeHeight = ref.getPaintHeight();
                    y = (relativeHeight * percentValue / 100);
                }
            }
        }
        return y;
    }

    // X extent relative to the item's own position; -1 from a branch means "fall back to the stored value"
    public int computeWidth(){
        // Unlike the offset methods, the margin is read even for a gone item; the result is 0 then
        // anyway.
        int margin = horizontalMarginPixels();
        int x = -1;
        int parentX = 0;

        FlexItem parentItem = view.parentItem;
        if (parentItem != null) parentX = parentItem.positionX;

        // matchParent, wrapContent and left add positionX so the final subtraction cancels it;
        // wrapContent thus returns getWrapContentWidth() unchanged.
        if (matchParent) {
            x = (parentX + margin);
            x += view.positionX;
        } else if (wrapContent) {
            x = view.getWrapContentWidth();
            x+= view.positionX;
        } else if (left) {
            x = parentX + margin;
            x += view.positionX;
        } else if (right) {
            // This gives a right edge: parentX 0, relative width 400, margin 8 and positionX 292
            // give 392, and subtracting 292 leaves a width of 100.
            x = parentX + view.getRelativeWidth() - margin;
        } else if (centerHorizontal) {
            x = parentX + (view.getRelativeWidth() / 2) + margin ;
        } else if (alignRightId != -1) {
            FlexItem item = view.parentItem.findItemById(alignRightId);
            x = -1;
            if (item != null) {
                int itemX = item.getPaintPositionX();
                int itemWidth = item.getPaintWidth();
                  x = itemX + itemWidth - margin;
            }
        } else if (alignLeftId != -1) {
            FlexItem item = view.parentItem.findItemById(alignLeftId);
            x = -1;
            if (item != null) {
                int itemX = item.getPaintPositionX();
                  x = itemX + margin;
            }

        } else if (centerHorizontalId != -1) {
            FlexItem item = view.parentItem.findItemById(centerHorizontalId);
            x = -1;
            if (item != null) {
                  // Sibling branches compute an edge in the parent's coordinates; a missing
                  // sibling leaves -1, which becomes the stored wrapContentWidth.
                  x = item.getPaintPositionX() + item.getPaintWidth() / 2 - margin;
            }
        } else if (rightOfId != -1) {
            FlexItem item = view.parentItem.findItemById(rightOfId);
            x = -1;
            if (item != null) {
                  x = item.getPaintPositionX() + item.getPaintWidth() + margin;
            }
        } else if (leftOfId != -1) {
            FlexItem item = view.parentItem.findItemById(leftOfId);
            x = -1;
            if (item != null) {
                int itemX = item.getPaintPositionX();
                  x = itemX - margin;
            }
        } else if (percentRefId != -1){
            FlexItem ref = view.parentItem.findItemById(percentRefId);
            x = -1;
            if(ref != null){
                if (objectProperty.compareTo("Width") == 0){
                    int relativeWidth = ref.getPaintWidth();
                    // 50% of a width of 300 with margin 0 gives 150 once positionX is removed.
                    x = relativeWidth * percentValue / 100 + view.positionX - margin;
                } else if (objectProperty.compareTo("Height") == 0){
                    int relativeHeight = ref.getPaintHeight();
                    x = relativeHeight * percentValue / 100 + view.positionX - margin;
                }

            }
        }

        // A gone item measures 0; otherwise -1 means fall back to wrapContentWidth rather than
        // subtract positionX.
        int width = x;
        if(view.getGone() == false) {
            if (width != -1) width -= view.positionX;
            else width = view.wrapContentWidth;
        } else width = 0;
        return width;
    }

    /**
     * Resolves the item the horizontal rule refers to: the parent page's relativeLayout for
     * parent-aligned kinds, and a sibling looked up by id for the others. It returns null when the
     * item has no parent and for the wrap-content and custom rules that applyHorizontal sets. Its
     * order matches horizontalType, and its callers check the lookup for null.
     */
    public FlexItem horizontalTarget(){
        Page parent = view.parentItem;
        if (parent == null)  return null;
        else if (left) return parent.relativeLayout;
        else if (right) return parent.relativeLayout;
        else if (centerHorizontal) return parent.relativeLayout;
        else if (rightOfId != -1) return parent.findItemById(rightOfId);
        else if (leftOfId != -1) return parent.findItemById(leftOfId);
        else if (alignLeftId != -1) return parent.findItemById(alignLeftId);
        else if (alignRightId != -1) return parent.findItemById(alignRightId);
        else if (centerHorizontalId != -1) return parent.findItemById(centerHorizontalId);
        else if (percentRefId != -1) return parent.findItemById(percentRefId);
        return null;
    }

    /**
     * Vertical counterpart; toJson and writeXml take the ObjectId from it.
     */
    public FlexItem verticalTarget(){
        Page parent = view.parentItem;
        if (parent == null)  return null;
        else if (top) return parent.relativeLayout;
        else if (bottom) return parent.relativeLayout;
        else if (centerVertical) return parent.relativeLayout;
        else if (aboveId != -1) return parent.findItemById(aboveId);
        else if (belowId != -1) return parent.findItemById(belowId);
        else if (alignTopId != -1) return parent.findItemById(alignTopId);
        else if (alignBottomId != -1) return parent.findItemById(alignBottomId);
        else if (centerVerticalId != -1) return parent.findItemById(centerVerticalId);
        else if (percentRefId != -1) return parent.findItemById(percentRefId);
        return null;
    }

    /**
     * Same priority scheme as horizontalType, with above checked before below.
     */
    public String verticalType(){
        if (wrapContent) return FlexItem.keyWrapContent;
        else if (top) return FlexItem.keyAlignParentTop;
        else if (bottom) return FlexItem.keyAlignParentBottom;
        else if (centerVertical) return FlexItem.keyCenterVertical;
        else if (aboveId != -1) return FlexItem.keyAbove;
        else if (belowId != -1) return FlexItem.keyBelow;
        else if (alignTopId != -1) return FlexItem.keyAlignTop;
        else if (alignBottomId != -1) return FlexItem.keyAlignBottom;
        else if (centerVerticalId != -1) return FlexItem.keyAlignVerticalCenter;
        else if (percentRefId != -1) return FlexItem.keyPercent;
        return FlexItem.keyCustom;
    }

    /**
     * Replaces every set id on both axes with its mapped value from IdMapper's itemIds table,
     * whatever this constraint's axis. Fields at -1 are skipped, so the none sentinel is kept.
     * Unlike readXml, which maps only the one ObjectId it reads, this covers all stored references
     * at once.
     */
    public void remapIds(){
        if (rightOfId != -1){
            rightOfId = IdMapper.getInstance().getMapped(IdMapper.itemIds, rightOfId);
        }
        if (leftOfId != -1){
            leftOfId = IdMapper.getInstance().getMapped(IdMapper.itemIds, leftOfId);
        }
        if (alignLeftId != -1){
            alignLeftId = IdMapper.getInstance().getMapped(IdMapper.itemIds, alignLeftId);
        }
        if (alignRightId != -1){
            alignRightId = IdMapper.getInstance().getMapped(IdMapper.itemIds, alignRightId);
        }
        if (centerHorizontalId != -1){
            centerHorizontalId = IdMapper.getInstance().getMapped(IdMapper.itemIds, centerHorizontalId);
        }
        if (belowId != -1){
            belowId = IdMapper.getInstance().getMapped(IdMapper.itemIds, belowId);
        }
        if (aboveId != -1){
            aboveId = IdMapper.getInstance().getMapped(IdMapper.itemIds, aboveId);
        }
        if (alignTopId != -1){
            alignTopId = IdMapper.getInstance().getMapped(IdMapper.itemIds, alignTopId);
        }
        if (alignBottomId != -1){
            alignBottomId = IdMapper.getInstance().getMapped(IdMapper.itemIds, alignBottomId);
        }
        if (centerVerticalId != -1){
            centerVerticalId = IdMapper.getInstance().getMapped(IdMapper.itemIds, centerVerticalId);
        }
        if (percentRefId != -1){
            percentRefId = IdMapper.getInstance().getMapped(IdMapper.itemIds, percentRefId);
        }
    }
}
