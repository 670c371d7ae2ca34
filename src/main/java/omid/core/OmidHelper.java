/*
 * Gathers an eagerly built helper instance, an error logger, a settings lookup for config.Listener
 * and a compare-and-set retry helper, together with many arrays of attribute resource ids taken
 * from android.R.attr and the app's own R.attr. The static block creates INSTANCE first and then
 * fills every array once at class initialization, and nothing in this class writes to them
 * afterward. loadConfig is the only instance method; compareAndSetWithRetry works on whatever
 * field its AtomicReferenceFieldUpdater targets and shares no state with the rest of the class.
 */
package omid.core;

import android.text.TextUtils;
import android.util.Log;

import config.Listener;

import java.util.List;

import debug.DebugFlags;

public final class OmidHelper implements config.Listener {
    /**
     * Created in the static block before any of the attribute arrays, and it is the only instance
     * the static block creates.
     */
    public static final OmidHelper INSTANCE;
    /**
     * Starts as null, because the static block does not assign it.
     */
    public static OmidHelper cachedInstance;
    /**
     * Each attribute array below is filled once in the static block, with any android.R.attr ids
     * listed before the app's own R.attr ids.
     */
    public static final int[] SCROLL_ATTRS;
    public static final int[] BADGE_ATTRS;
    public static final int[] BOTTOM_SHEET_ATTRS;
    public static final int[] CHIP_ATTRS;
    public static final int[] CLOCK_FACE_ATTRS;
    public static final int[] CLOCK_HAND_ATTRS;
    public static final int[] EXTENDED_FAB_ATTRS;
    public static final int[] AUTO_HIDE_ATTRS;
    public static final int[] FOREGROUND_ATTRS;
    public static final int[] SIMPLE_DROPDOWN_ATTRS;
    public static final int[] MATERIAL_BUTTON_ATTRS;
    public static final int[] BUTTON_GROUP_ATTRS;
    public static final int[] CALENDAR_ATTRS;
    public static final int[] ITEM_ATTRS;
    public static final int[] CHECKBOX_ATTRS;
    public static final int[] COMPOUND_BUTTON_ATTRS;
    public static final int[] SHAPE_ATTRS;
    public static final int[] LINE_HEIGHT_ATTRS;
    public static final int[] TEXT_LINE_HEIGHT_ATTRS;
    public static final int[] NAVIGATION_VIEW_ATTRS;
    public static final int[] CIRCLE_RADIUS_ATTRS;
    public static final int[] INSET_FOREGROUND_ATTRS;
    public static final int[] OVERLAP_TOP_ATTRS;
    public static final int[] SHAPEABLE_CORNER_ATTRS;
    public static final int[] SNACKBAR_ATTRS;
    public static final int[] TAB_LAYOUT_ATTRS;
    public static final int[] TEXT_APPEARANCE_ATTRS;
    public static final int[] TEXT_INPUT_FOCUS_ATTRS;
    public static final int[] TEXT_INPUT_LAYOUT_ATTRS;
    public static final int[] MATERIAL_THEME_ATTRS;

    /**
     * Writes s and the exception's stack trace at error level under tag OMIDLIB, and the log call
     * runs whether or not DebugFlags.enabled is set.
     */
    public static void logError(String s, Exception exception) {
        if (DebugFlags.enabled) {
            TextUtils.isEmpty(s);
        }
        Log.e("OMIDLIB", s, exception);
    }

    /**
     * Answers the listener with the current value of the SettingsHolder singleton. The request
     * list read beforehand does not feed into the result.
     */
    @Override
    public Object loadConfig() {
        List queue = config.RequestQueue.requests;
        return settings.SettingsHolder.getInstance().getValue();
    }

    /**
     * Swaps the field on obj from value to value2 and returns true once a swap succeeds, comparing
     * by reference as compareAndSet does. Example: if the field holds A and the call is (A, B),
     * the first compareAndSet stores B and returns true. If the field holds C, compareAndSet
     * fails, get returns C, which is not A, and the method returns false without writing. obj must
     * belong to the updater's target class.
     */
    public static boolean compareAndSetWithRetry(
            java.util.concurrent.atomic.AtomicReferenceFieldUpdater atomicReferenceFieldUpdater,
                       Object obj,
                       Object value,
                       Object value2) {
        // Each pass makes one compareAndSet attempt, and the loop ends only through one of the two
        // returns.
        while (true) {
            final boolean success = atomicReferenceFieldUpdater.compareAndSet(obj, value, value2);
            if (!success) {
                // A failed attempt while the field still reads as value is retried at once rather
                // than reported as a failure.
                final Object update = atomicReferenceFieldUpdater.get(obj);

                if (update == value) {
                    continue;
                }
            }

            // Reached after a success, or after a failure where the field had moved on. If the
            // field went back to value between the two reads, the check below fails too and
            // another attempt follows.
            if (success) {
                return true;
            }
            // Gives up only once the field no longer holds the expected value.
            if (atomicReferenceFieldUpdater.get(obj) != value) {
                return false;
            }
        }
    }

    static {
        INSTANCE = new OmidHelper();
        // Three app attributes: scrollEffect at index 0, scrollFlags at 1 and scrollInterpolator
        // at 2. When any of these arrays is passed to obtainStyledAttributes, each attribute's
        // TypedArray index equals its position, so reordering or inserting entries moves every
        // later index.
        SCROLL_ATTRS = new int[] {
                com.zalnovia.timeline.R.attr.layout_scrollEffect,
                com.zalnovia.timeline.R.attr.layout_scrollFlags,
                com.zalnovia.timeline.R.attr.layout_scrollInterpolator,
        };
        // Twelve app attributes and no framework ones. backgroundColor sits at 0, number at 9 and
        // verticalOffsetWithText at 11.
        BADGE_ATTRS = new int[] {
                com.zalnovia.timeline.R.attr.backgroundColor,
                com.zalnovia.timeline.R.attr.badgeGravity,
                com.zalnovia.timeline.R.attr.badgeRadius,
                com.zalnovia.timeline.R.attr.badgeTextColor,
                com.zalnovia.timeline.R.attr.badgeWidePadding,
                com.zalnovia.timeline.R.attr.badgeWithTextRadius,
                com.zalnovia.timeline.R.attr.horizontalOffset,
                com.zalnovia.timeline.R.attr.horizontalOffsetWithText,
                com.zalnovia.timeline.R.attr.maxCharacterCount,
                com.zalnovia.timeline.R.attr.number,
                com.zalnovia.timeline.R.attr.verticalOffset,
                com.zalnovia.timeline.R.attr.verticalOffsetWithText,
        };
        // 22 entries. The framework maxWidth, maxHeight and elevation take indices 0 to 2, so the
        // first app attribute, backgroundTint, is at 3, behavior_peekHeight is at 9 and
        // shapeAppearanceOverlay is last at 21.
        BOTTOM_SHEET_ATTRS = new int[] {
                android.R.attr.maxWidth,
                android.R.attr.maxHeight,
                android.R.attr.elevation,
                com.zalnovia.timeline.R.attr.backgroundTint,
                com.zalnovia.timeline.R.attr.behavior_draggable,
                com.zalnovia.timeline.R.attr.behavior_expandedOffset,
                com.zalnovia.timeline.R.attr.behavior_fitToContents,
                com.zalnovia.timeline.R.attr.behavior_halfExpandedRatio,
                com.zalnovia.timeline.R.attr.behavior_hideable,
                com.zalnovia.timeline.R.attr.behavior_peekHeight,
                com.zalnovia.timeline.R.attr.behavior_saveFlags,
                com.zalnovia.timeline.R.attr.behavior_skipCollapsed,
                com.zalnovia.timeline.R.attr.gestureInsetBottomIgnored,
                com.zalnovia.timeline.R.attr.marginLeftSystemWindowInsets,
                com.zalnovia.timeline.R.attr.marginRightSystemWindowInsets,
                com.zalnovia.timeline.R.attr.marginTopSystemWindowInsets,
                com.zalnovia.timeline.R.attr.paddingBottomSystemWindowInsets,
                com.zalnovia.timeline.R.attr.paddingLeftSystemWindowInsets,
                com.zalnovia.timeline.R.attr.paddingRightSystemWindowInsets,
                com.zalnovia.timeline.R.attr.paddingTopSystemWindowInsets,
                com.zalnovia.timeline.R.attr.shapeAppearance,
                com.zalnovia.timeline.R.attr.shapeAppearanceOverlay,
        };
        // 42 entries: seven framework attributes from textAppearance to checkable at 0 to 6, then
        // 35 app attributes from checkedIcon at 7 to textStartPadding at 41, with closeIcon at 25.
        CHIP_ATTRS = new int[] {
                android.R.attr.textAppearance,
                android.R.attr.textSize,
                android.R.attr.textColor,
                android.R.attr.ellipsize,
                android.R.attr.maxWidth,
                android.R.attr.text,
                android.R.attr.checkable,
                com.zalnovia.timeline.R.attr.checkedIcon,
                com.zalnovia.timeline.R.attr.checkedIconEnabled,
                com.zalnovia.timeline.R.attr.checkedIconTint,
                com.zalnovia.timeline.R.attr.checkedIconVisible,
                com.zalnovia.timeline.R.attr.chipBackgroundColor,
                com.zalnovia.timeline.R.attr.chipCornerRadius,
                com.zalnovia.timeline.R.attr.chipEndPadding,
                com.zalnovia.timeline.R.attr.chipIcon,
                com.zalnovia.timeline.R.attr.chipIconEnabled,
                com.zalnovia.timeline.R.attr.chipIconSize,
                com.zalnovia.timeline.R.attr.chipIconTint,
                com.zalnovia.timeline.R.attr.chipIconVisible,
                com.zalnovia.timeline.R.attr.chipMinHeight,
                com.zalnovia.timeline.R.attr.chipMinTouchTargetSize,
                com.zalnovia.timeline.R.attr.chipStartPadding,
                com.zalnovia.timeline.R.attr.chipStrokeColor,
                com.zalnovia.timeline.R.attr.chipStrokeWidth,
                com.zalnovia.timeline.R.attr.chipSurfaceColor,
                com.zalnovia.timeline.R.attr.closeIcon,
                com.zalnovia.timeline.R.attr.closeIconEnabled,
                com.zalnovia.timeline.R.attr.closeIconEndPadding,
                com.zalnovia.timeline.R.attr.closeIconSize,
                com.zalnovia.timeline.R.attr.closeIconStartPadding,
                com.zalnovia.timeline.R.attr.closeIconTint,
                com.zalnovia.timeline.R.attr.closeIconVisible,
                com.zalnovia.timeline.R.attr.ensureMinTouchTargetSize,
                com.zalnovia.timeline.R.attr.hideMotionSpec,
                com.zalnovia.timeline.R.attr.iconEndPadding,
                com.zalnovia.timeline.R.attr.iconStartPadding,
                com.zalnovia.timeline.R.attr.rippleColor,
                com.zalnovia.timeline.R.attr.shapeAppearance,
                com.zalnovia.timeline.R.attr.shapeAppearanceOverlay,
                com.zalnovia.timeline.R.attr.showMotionSpec,
                com.zalnovia.timeline.R.attr.textEndPadding,
                com.zalnovia.timeline.R.attr.textStartPadding,
        };
        // Two app attributes: clockFaceBackgroundColor at 0 and clockNumberTextColor at 1.
        CLOCK_FACE_ATTRS = new int[] {
                com.zalnovia.timeline.R.attr.clockFaceBackgroundColor,
                com.zalnovia.timeline.R.attr.clockNumberTextColor,
        };
        // clockHandColor, materialCircleRadius and selectorSize sit at 0, 1 and 2.
        // materialCircleRadius also makes up CIRCLE_RADIUS_ATTRS on its own, where its index is 0.
        CLOCK_HAND_ATTRS = new int[] {
                com.zalnovia.timeline.R.attr.clockHandColor,
                com.zalnovia.timeline.R.attr.materialCircleRadius,
                com.zalnovia.timeline.R.attr.selectorSize,
        };
        // behavior_autoHide is at 0 and behavior_autoShrink at 1, and AUTO_HIDE_ATTRS repeats
        // behavior_autoHide by itself.
        EXTENDED_FAB_ATTRS = new int[] {
                com.zalnovia.timeline.R.attr.behavior_autoHide,
                com.zalnovia.timeline.R.attr.behavior_autoShrink,
        };
        // A one-entry array, so its only attribute is at index 0.
        AUTO_HIDE_ATTRS = new int[] {
                com.zalnovia.timeline.R.attr.behavior_autoHide,
        };
        // The framework foreground and foregroundGravity sit at 0 and 1, then the app's
        // foregroundInsidePadding at 2.
        FOREGROUND_ATTRS = new int[] {
                android.R.attr.foreground,
                android.R.attr.foregroundGravity,
                com.zalnovia.timeline.R.attr.foregroundInsidePadding,
        };
        // Six entries: the framework inputType and popupElevation at 0 and 1, then four app
        // attributes with simpleItems last at 5.
        SIMPLE_DROPDOWN_ATTRS = new int[] {
                android.R.attr.inputType,
                android.R.attr.popupElevation,
                com.zalnovia.timeline.R.attr.simpleItemLayout,
                com.zalnovia.timeline.R.attr.simpleItemSelectedColor,
                com.zalnovia.timeline.R.attr.simpleItemSelectedRippleColor,
                com.zalnovia.timeline.R.attr.simpleItems,
        };
        // 22 entries: six framework attributes (background, the four insets and checkable) at 0 to
        // 5, then 16 app attributes from backgroundTint at 6 to toggleCheckedStateOnClick at 21.
        // Its elevation at 9 is the app's attribute, a different resource from the framework
        // elevation in BOTTOM_SHEET_ATTRS.
        MATERIAL_BUTTON_ATTRS = new int[] {
                android.R.attr.background,
                android.R.attr.insetLeft,
                android.R.attr.insetRight,
                android.R.attr.insetTop,
                android.R.attr.insetBottom,
                android.R.attr.checkable,
                com.zalnovia.timeline.R.attr.backgroundTint,
                com.zalnovia.timeline.R.attr.backgroundTintMode,
                com.zalnovia.timeline.R.attr.cornerRadius,
                com.zalnovia.timeline.R.attr.elevation,
                com.zalnovia.timeline.R.attr.icon,
                com.zalnovia.timeline.R.attr.iconGravity,
                com.zalnovia.timeline.R.attr.iconPadding,
                com.zalnovia.timeline.R.attr.iconSize,
                com.zalnovia.timeline.R.attr.iconTint,
                com.zalnovia.timeline.R.attr.iconTintMode,
                com.zalnovia.timeline.R.attr.rippleColor,
                com.zalnovia.timeline.R.attr.shapeAppearance,
                com.zalnovia.timeline.R.attr.shapeAppearanceOverlay,
                com.zalnovia.timeline.R.attr.strokeColor,
                com.zalnovia.timeline.R.attr.strokeWidth,
                com.zalnovia.timeline.R.attr.toggleCheckedStateOnClick,
        };
        // checkedButton, selectionRequired and singleSelection sit at 0 to 2, all app attributes.
        BUTTON_GROUP_ATTRS = new int[] {
                com.zalnovia.timeline.R.attr.checkedButton,
                com.zalnovia.timeline.R.attr.selectionRequired,
                com.zalnovia.timeline.R.attr.singleSelection,
        };
        // Ten entries. Only windowFullscreen comes from the framework, at 0, and nine app
        // attributes follow from dayInvalidStyle at 1 to yearTodayStyle at 9.
        CALENDAR_ATTRS = new int[] {
                android.R.attr.windowFullscreen,
                com.zalnovia.timeline.R.attr.dayInvalidStyle,
                com.zalnovia.timeline.R.attr.daySelectedStyle,
                com.zalnovia.timeline.R.attr.dayStyle,
                com.zalnovia.timeline.R.attr.dayTodayStyle,
                com.zalnovia.timeline.R.attr.nestedScrollable,
                com.zalnovia.timeline.R.attr.rangeFillColor,
                com.zalnovia.timeline.R.attr.yearSelectedStyle,
                com.zalnovia.timeline.R.attr.yearStyle,
                com.zalnovia.timeline.R.attr.yearTodayStyle,
        };
        // The framework insetLeft, insetRight, insetTop and insetBottom sit at 0 to 3, in the same
        // order as in MATERIAL_BUTTON_ATTRS but one index lower. Six app attributes follow, from
        // itemFillColor at 4 to itemTextColor at 9.
        ITEM_ATTRS = new int[] {
                android.R.attr.insetLeft,
                android.R.attr.insetRight,
                android.R.attr.insetTop,
                android.R.attr.insetBottom,
                com.zalnovia.timeline.R.attr.itemFillColor,
                com.zalnovia.timeline.R.attr.itemShapeAppearance,
                com.zalnovia.timeline.R.attr.itemShapeAppearanceOverlay,
                com.zalnovia.timeline.R.attr.itemStrokeColor,
                com.zalnovia.timeline.R.attr.itemStrokeWidth,
                com.zalnovia.timeline.R.attr.itemTextColor,
        };
        // Eleven entries: the framework button at 0, then ten app attributes, with checkedState at
        // 7 and useMaterialThemeColors last at 10.
        CHECKBOX_ATTRS = new int[] {
                android.R.attr.button,
                com.zalnovia.timeline.R.attr.buttonCompat,
                com.zalnovia.timeline.R.attr.buttonIcon,
                com.zalnovia.timeline.R.attr.buttonIconTint,
                com.zalnovia.timeline.R.attr.buttonIconTintMode,
                com.zalnovia.timeline.R.attr.buttonTint,
                com.zalnovia.timeline.R.attr.centerIfNoTextEnabled,
                com.zalnovia.timeline.R.attr.checkedState,
                com.zalnovia.timeline.R.attr.errorAccessibilityLabel,
                com.zalnovia.timeline.R.attr.errorShown,
                com.zalnovia.timeline.R.attr.useMaterialThemeColors,
        };
        // buttonTint is at 0 and useMaterialThemeColors at 1. Both also appear in CHECKBOX_ATTRS,
        // but at 5 and 10 there, so an index from one array does not fit the other.
        COMPOUND_BUTTON_ATTRS = new int[] {
                com.zalnovia.timeline.R.attr.buttonTint,
                com.zalnovia.timeline.R.attr.useMaterialThemeColors,
        };
        // shapeAppearance is at 0 and shapeAppearanceOverlay at 1. The same pair recurs inside
        // several larger arrays at other indices, for example at 20 and 21 in BOTTOM_SHEET_ATTRS.
        SHAPE_ATTRS = new int[] {
                com.zalnovia.timeline.R.attr.shapeAppearance,
                com.zalnovia.timeline.R.attr.shapeAppearanceOverlay,
        };
        // letterSpacing is at 0. The framework lineHeight at 1 and the app's lineHeight at 2 are
        // separate resources, so each gets its own slot.
        LINE_HEIGHT_ATTRS = new int[] {
                android.R.attr.letterSpacing,
                android.R.attr.lineHeight,
                com.zalnovia.timeline.R.attr.lineHeight,
        };
        // Same layout as LINE_HEIGHT_ATTRS, except that index 0 holds the framework textAppearance
        // instead of letterSpacing.
        TEXT_LINE_HEIGHT_ATTRS = new int[] {
                android.R.attr.textAppearance,
                android.R.attr.lineHeight,
                com.zalnovia.timeline.R.attr.lineHeight,
        };
        // 35 entries: the framework layout_gravity, background, fitsSystemWindows and maxWidth at
        // 0 to 3, then 31 app attributes from bottomInsetScrimEnabled at 4 to topInsetScrimEnabled
        // at 34. headerLayout sits at 9 and menu at 27.
        NAVIGATION_VIEW_ATTRS = new int[] {
                android.R.attr.layout_gravity,
                android.R.attr.background,
                android.R.attr.fitsSystemWindows,
                android.R.attr.maxWidth,
                com.zalnovia.timeline.R.attr.bottomInsetScrimEnabled,
                com.zalnovia.timeline.R.attr.dividerInsetEnd,
                com.zalnovia.timeline.R.attr.dividerInsetStart,
                com.zalnovia.timeline.R.attr.drawerLayoutCornerSize,
                com.zalnovia.timeline.R.attr.elevation,
                com.zalnovia.timeline.R.attr.headerLayout,
                com.zalnovia.timeline.R.attr.itemBackground,
                com.zalnovia.timeline.R.attr.itemHorizontalPadding,
                com.zalnovia.timeline.R.attr.itemIconPadding,
                com.zalnovia.timeline.R.attr.itemIconSize,
                com.zalnovia.timeline.R.attr.itemIconTint,
                com.zalnovia.timeline.R.attr.itemMaxLines,
                com.zalnovia.timeline.R.attr.itemRippleColor,
                com.zalnovia.timeline.R.attr.itemShapeAppearance,
                com.zalnovia.timeline.R.attr.itemShapeAppearanceOverlay,
                com.zalnovia.timeline.R.attr.itemShapeFillColor,
                com.zalnovia.timeline.R.attr.itemShapeInsetBottom,
                com.zalnovia.timeline.R.attr.itemShapeInsetEnd,
                com.zalnovia.timeline.R.attr.itemShapeInsetStart,
                com.zalnovia.timeline.R.attr.itemShapeInsetTop,
                com.zalnovia.timeline.R.attr.itemTextAppearance,
                com.zalnovia.timeline.R.attr.itemTextColor,
                com.zalnovia.timeline.R.attr.itemVerticalPadding,
                com.zalnovia.timeline.R.attr.menu,
                com.zalnovia.timeline.R.attr.shapeAppearance,
                com.zalnovia.timeline.R.attr.shapeAppearanceOverlay,
                com.zalnovia.timeline.R.attr.subheaderColor,
                com.zalnovia.timeline.R.attr.subheaderInsetEnd,
                com.zalnovia.timeline.R.attr.subheaderInsetStart,
                com.zalnovia.timeline.R.attr.subheaderTextAppearance,
                com.zalnovia.timeline.R.attr.topInsetScrimEnabled,
        };
        // A single entry at index 0, the same attribute that CLOCK_HAND_ATTRS holds at 1.
        CIRCLE_RADIUS_ATTRS = new int[] {
                com.zalnovia.timeline.R.attr.materialCircleRadius,
        };
        // One app attribute at index 0.
        INSET_FOREGROUND_ATTRS = new int[] {
                com.zalnovia.timeline.R.attr.insetForeground,
        };
        // One app attribute at index 0.
        OVERLAP_TOP_ATTRS = new int[] {
                com.zalnovia.timeline.R.attr.behavior_overlapTop,
        };
        // Ten app attributes: five cornerFamily entries (all corners, bottom-left, bottom-right,
        // top-left, top-right) at 0 to 4, then the matching cornerSize entries at 5 to 9. A
        // corner's size index is therefore its family index plus 5; for example
        // cornerFamilyTopLeft is at 3 and cornerSizeTopLeft at 8.
        SHAPEABLE_CORNER_ATTRS = new int[] {
                com.zalnovia.timeline.R.attr.cornerFamily,
                com.zalnovia.timeline.R.attr.cornerFamilyBottomLeft,
                com.zalnovia.timeline.R.attr.cornerFamilyBottomRight,
                com.zalnovia.timeline.R.attr.cornerFamilyTopLeft,
                com.zalnovia.timeline.R.attr.cornerFamilyTopRight,
                com.zalnovia.timeline.R.attr.cornerSize,
                com.zalnovia.timeline.R.attr.cornerSizeBottomLeft,
                com.zalnovia.timeline.R.attr.cornerSizeBottomRight,
                com.zalnovia.timeline.R.attr.cornerSizeTopLeft,
                com.zalnovia.timeline.R.attr.cornerSizeTopRight,
        };
        // Ten entries: the framework maxWidth at 0, then nine app attributes, with backgroundTint
        // at 4 and maxActionInlineWidth at 7.
        SNACKBAR_ATTRS = new int[] {
                android.R.attr.maxWidth,
                com.zalnovia.timeline.R.attr.actionTextColorAlpha,
                com.zalnovia.timeline.R.attr.animationMode,
                com.zalnovia.timeline.R.attr.backgroundOverlayColorAlpha,
                com.zalnovia.timeline.R.attr.backgroundTint,
                com.zalnovia.timeline.R.attr.backgroundTintMode,
                com.zalnovia.timeline.R.attr.elevation,
                com.zalnovia.timeline.R.attr.maxActionInlineWidth,
                com.zalnovia.timeline.R.attr.shapeAppearance,
                com.zalnovia.timeline.R.attr.shapeAppearanceOverlay,
        };
        // 26 app attributes and no framework ones, running from tabBackground at 0 to
        // tabUnboundedRipple at 25, with tabMode at 15.
        TAB_LAYOUT_ATTRS = new int[] {
                com.zalnovia.timeline.R.attr.tabBackground,
                com.zalnovia.timeline.R.attr.tabContentStart,
                com.zalnovia.timeline.R.attr.tabGravity,
                com.zalnovia.timeline.R.attr.tabIconTint,
                com.zalnovia.timeline.R.attr.tabIconTintMode,
                com.zalnovia.timeline.R.attr.tabIndicator,
                com.zalnovia.timeline.R.attr.tabIndicatorAnimationDuration,
                com.zalnovia.timeline.R.attr.tabIndicatorAnimationMode,
                com.zalnovia.timeline.R.attr.tabIndicatorColor,
                com.zalnovia.timeline.R.attr.tabIndicatorFullWidth,
                com.zalnovia.timeline.R.attr.tabIndicatorGravity,
                com.zalnovia.timeline.R.attr.tabIndicatorHeight,
                com.zalnovia.timeline.R.attr.tabInlineLabel,
                com.zalnovia.timeline.R.attr.tabMaxWidth,
                com.zalnovia.timeline.R.attr.tabMinWidth,
                com.zalnovia.timeline.R.attr.tabMode,
                com.zalnovia.timeline.R.attr.tabPadding,
                com.zalnovia.timeline.R.attr.tabPaddingBottom,
                com.zalnovia.timeline.R.attr.tabPaddingEnd,
                com.zalnovia.timeline.R.attr.tabPaddingStart,
                com.zalnovia.timeline.R.attr.tabPaddingTop,
                com.zalnovia.timeline.R.attr.tabRippleColor,
                com.zalnovia.timeline.R.attr.tabSelectedTextColor,
                com.zalnovia.timeline.R.attr.tabTextAppearance,
                com.zalnovia.timeline.R.attr.tabTextColor,
                com.zalnovia.timeline.R.attr.tabUnboundedRipple,
        };
        // 16 entries: twelve framework text attributes at 0 to 11, ending with textFontWeight,
        // then the app's fontFamily, fontVariationSettings, textAllCaps and textLocale at 12 to
        // 15. fontFamily appears twice, at framework index 10 and app index 12, because they are
        // different resources.
        TEXT_APPEARANCE_ATTRS = new int[] {
                android.R.attr.textSize,
                android.R.attr.typeface,
                android.R.attr.textStyle,
                android.R.attr.textColor,
                android.R.attr.textColorHint,
                android.R.attr.textColorLink,
                android.R.attr.shadowColor,
                android.R.attr.shadowDx,
                android.R.attr.shadowDy,
                android.R.attr.shadowRadius,
                android.R.attr.fontFamily,
                android.R.attr.textFontWeight,
                com.zalnovia.timeline.R.attr.fontFamily,
                com.zalnovia.timeline.R.attr.fontVariationSettings,
                com.zalnovia.timeline.R.attr.textAllCaps,
                com.zalnovia.timeline.R.attr.textLocale,
        };
        // One app attribute at index 0.
        TEXT_INPUT_FOCUS_ATTRS = new int[] {
                com.zalnovia.timeline.R.attr.textInputLayoutFocusedRectEnabled,
        };
        // The largest array, at 67 entries: seven framework attributes (enabled, textColorHint,
        // maxWidth, minWidth, hint, maxEms, minEms) at 0 to 6, then 60 app attributes from
        // boxBackgroundColor at 7 to suffixTextColor at 66, with counterEnabled at 18. An
        // insertion at the front would shift all 67 existing indices by one.
        TEXT_INPUT_LAYOUT_ATTRS = new int[] {
                android.R.attr.enabled,
                android.R.attr.textColorHint,
                android.R.attr.maxWidth,
                android.R.attr.minWidth,
                android.R.attr.hint,
                android.R.attr.maxEms,
                android.R.attr.minEms,
                com.zalnovia.timeline.R.attr.boxBackgroundColor,
                com.zalnovia.timeline.R.attr.boxBackgroundMode,
                com.zalnovia.timeline.R.attr.boxCollapsedPaddingTop,
                com.zalnovia.timeline.R.attr.boxCornerRadiusBottomEnd,
                com.zalnovia.timeline.R.attr.boxCornerRadiusBottomStart,
                com.zalnovia.timeline.R.attr.boxCornerRadiusTopEnd,
                com.zalnovia.timeline.R.attr.boxCornerRadiusTopStart,
                com.zalnovia.timeline.R.attr.boxStrokeColor,
                com.zalnovia.timeline.R.attr.boxStrokeErrorColor,
                com.zalnovia.timeline.R.attr.boxStrokeWidth,
                com.zalnovia.timeline.R.attr.boxStrokeWidthFocused,
                com.zalnovia.timeline.R.attr.counterEnabled,
                com.zalnovia.timeline.R.attr.counterMaxLength,
                com.zalnovia.timeline.R.attr.counterOverflowTextAppearance,
                com.zalnovia.timeline.R.attr.counterOverflowTextColor,
                com.zalnovia.timeline.R.attr.counterTextAppearance,
                com.zalnovia.timeline.R.attr.counterTextColor,
                com.zalnovia.timeline.R.attr.endIconCheckable,
                com.zalnovia.timeline.R.attr.endIconContentDescription,
                com.zalnovia.timeline.R.attr.endIconDrawable,
                com.zalnovia.timeline.R.attr.endIconMode,
                com.zalnovia.timeline.R.attr.endIconTint,
                com.zalnovia.timeline.R.attr.endIconTintMode,
                com.zalnovia.timeline.R.attr.errorContentDescription,
                com.zalnovia.timeline.R.attr.errorEnabled,
                com.zalnovia.timeline.R.attr.errorIconDrawable,
                com.zalnovia.timeline.R.attr.errorIconTint,
                com.zalnovia.timeline.R.attr.errorIconTintMode,
                com.zalnovia.timeline.R.attr.errorTextAppearance,
                com.zalnovia.timeline.R.attr.errorTextColor,
                com.zalnovia.timeline.R.attr.expandedHintEnabled,
                com.zalnovia.timeline.R.attr.helperText,
                com.zalnovia.timeline.R.attr.helperTextEnabled,
                com.zalnovia.timeline.R.attr.helperTextTextAppearance,
                com.zalnovia.timeline.R.attr.helperTextTextColor,
                com.zalnovia.timeline.R.attr.hintAnimationEnabled,
                com.zalnovia.timeline.R.attr.hintEnabled,
                com.zalnovia.timeline.R.attr.hintTextAppearance,
                com.zalnovia.timeline.R.attr.hintTextColor,
                com.zalnovia.timeline.R.attr.passwordToggleContentDescription,
                com.zalnovia.timeline.R.attr.passwordToggleDrawable,
                com.zalnovia.timeline.R.attr.passwordToggleEnabled,
                com.zalnovia.timeline.R.attr.passwordToggleTint,
                com.zalnovia.timeline.R.attr.passwordToggleTintMode,
                com.zalnovia.timeline.R.attr.placeholderText,
                com.zalnovia.timeline.R.attr.placeholderTextAppearance,
                com.zalnovia.timeline.R.attr.placeholderTextColor,
                com.zalnovia.timeline.R.attr.prefixText,
                com.zalnovia.timeline.R.attr.prefixTextAppearance,
                com.zalnovia.timeline.R.attr.prefixTextColor,
                com.zalnovia.timeline.R.attr.shapeAppearance,
                com.zalnovia.timeline.R.attr.shapeAppearanceOverlay,
                com.zalnovia.timeline.R.attr.startIconCheckable,
                com.zalnovia.timeline.R.attr.startIconContentDescription,
                com.zalnovia.timeline.R.attr.startIconDrawable,
                com.zalnovia.timeline.R.attr.startIconTint,
                com.zalnovia.timeline.R.attr.startIconTintMode,
                com.zalnovia.timeline.R.attr.suffixText,
                com.zalnovia.timeline.R.attr.suffixTextAppearance,
                com.zalnovia.timeline.R.attr.suffixTextColor,
        };
        // The framework textAppearance is at 0, then the app's enforceMaterialTheme and
        // enforceTextAppearance at 1 and 2.
        MATERIAL_THEME_ATTRS = new int[] {
                android.R.attr.textAppearance,
                com.zalnovia.timeline.R.attr.enforceMaterialTheme,
                com.zalnovia.timeline.R.attr.enforceTextAppearance,
        };
    }
}
