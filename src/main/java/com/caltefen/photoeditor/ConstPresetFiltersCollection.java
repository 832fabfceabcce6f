/*
 * Empty class implementing IPresetFilteringRules; it declares no members itself.
 */
package com.caltefen.photoeditor;

public class ConstPresetFiltersCollection implements IPresetFilteringRules {
}
