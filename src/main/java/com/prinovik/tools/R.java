package com.prinovik.tools;

public final class R {
	private R() {}

	public static final class color {
		public static int bg = 0x7f020002;
		public static int blue = 0x7f020003;

		private color() {}
	}
	public static final class drawable {
		public static int ic_launcher_fg = 0x7f040006;

		private drawable() {}
	}

	public final static class mipmap{
		public static int ic_launcher = 0x7f080000;

		private mipmap() {}
	}
	
	public static final class string {
		public static int app_name = 0x7f090001;

		private string() {}
	}
	public static final class style{
		public static int Theme_Tools = 0x7f0a000a;

		private style() {}
	}
}
