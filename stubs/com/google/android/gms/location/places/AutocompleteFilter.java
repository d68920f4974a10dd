// Stands in for Play services' AutocompleteFilter: the kind of place predictions keep.
package com.google.android.gms.location.places;

/**
 * Keeps only the type filter, which this package's GeoDataApi reads.
 */
public final class AutocompleteFilter {
    public static final int TYPE_FILTER_CITIES = 5;
    final int typeFilter;

    private AutocompleteFilter(int typeFilter) {
        this.typeFilter = typeFilter;
    }

    public static final class Builder {
        private int typeFilter;

        public Builder setTypeFilter(int typeFilter) {
            this.typeFilter = typeFilter;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(typeFilter);
        }
    }
}
