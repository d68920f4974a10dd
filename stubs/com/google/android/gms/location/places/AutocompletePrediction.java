// Stands in for Play services' AutocompletePrediction. The texts are plain: the style for matched
// parts is not applied.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public interface AutocompletePrediction {
    String getPlaceId();

    CharSequence getFullText(CharacterStyle matchStyle);
}
