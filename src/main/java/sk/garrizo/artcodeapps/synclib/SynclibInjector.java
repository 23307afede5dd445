/*
 * Holds one process-wide Feather injector built from SynclibModule; setup must run exactly once
 * before get or inject, which otherwise see a null injector.
 */
package sk.garrizo.artcodeapps.synclib;

import android.content.Context;

import org.codejargon.feather.Feather;

/**
 * Dependency injection container for library.
 */
public class SynclibInjector {

	private static Feather feather;

	public static Feather get() {
		return feather;
	}

	public static void inject(Object instance) {
		get().injectFields(instance);
	}

	public static void setup(Context applicationContext, String baseUrl) {
		// A second call throws rather than replacing an injector that objects may already have
		// used.
		if (feather != null) {
			throw new RuntimeException("Injector already setup. It is allowed only once!");
		}
		feather = Feather.with(new SynclibModule(applicationContext, baseUrl));
	}

	private SynclibInjector() {
	}
}
