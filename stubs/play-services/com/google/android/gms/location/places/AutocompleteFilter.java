/*
 * Stand-in for Google Play Services, a host program on the device that these machines lack:
 * only the members that the app calls. See the README.
 */
package com.google.android.gms.location.places;

/** Limits the picker's suggestions to one type of place. */
public final class AutocompleteFilter {
    public static final int TYPE_FILTER_REGIONS = 4;

    private final int typeFilter;

    private AutocompleteFilter(int typeFilter) {
        this.typeFilter = typeFilter;
    }

    public int getTypeFilter() {
        return typeFilter;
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
