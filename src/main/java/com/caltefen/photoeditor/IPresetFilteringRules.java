/*
 * Empty interface with no methods; ConstPresetFiltersCollection implements it here.
 */
package com.caltefen.photoeditor;

public interface IPresetFilteringRules {
}
