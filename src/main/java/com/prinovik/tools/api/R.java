package com.prinovik.tools.api;

public final class R {
	private R() {}
}
