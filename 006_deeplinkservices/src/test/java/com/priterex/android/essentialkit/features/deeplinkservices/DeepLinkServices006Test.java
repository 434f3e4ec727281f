package com.priterex.android.essentialkit.features.deeplinkservices;

/**
 * 005's deep-link job, run here against 006's own DeepLinkServices, which takes the place of 005's
 * on this module's class path.
 */
public class DeepLinkServices006Test extends DeepLinkServicesTest {
}
