package com.zalsalin.dap;

/**
 * getDolbyAudioProcessing joins these with a dot, for example "1.0" and "6" give "1.0.6".
 */
class DolbyAudioProcessingVersion {
	/*
	 * Library version, MAJOR.MINOR
	 */
	public static final String DAP_JAR_VERSION = "1.0";
	/*
	 * Build number of the library version
	 */
	public static final String DAP_JAR_VERSION_BUILD = "6";
}
