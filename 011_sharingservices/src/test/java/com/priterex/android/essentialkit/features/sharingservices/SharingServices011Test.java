package com.priterex.android.essentialkit.features.sharingservices;

/**
 * 010's sharing jobs, run here against 011's own composers (010's test-jar holds no composer).
 */
public class SharingServices011Test extends SharingServicesTest {
}
