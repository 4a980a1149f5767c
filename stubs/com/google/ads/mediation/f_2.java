// Stand-in for com.google.ads.mediation.f_2, the obfuscated name of com.google.ads.mediation.NetworkExtras
// (Google Mobile Ads SDK, not served): the marker interface of extras handed to mediation adapters.
package com.google.ads.mediation;

public interface f_2 {
}
