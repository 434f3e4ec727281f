package com.priterex.android.essentialkit.features.cloudservices;

/**
 * 002's cloud-save jobs, run here against 004's own CloudServices, which takes the place of 002's
 * on this module's class path.
 */
public class CloudServices004Test extends CloudServicesTest {
}
