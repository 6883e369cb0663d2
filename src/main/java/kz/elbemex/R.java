package kz.elbemex;

public final class R {
	private R() {}
	public static final class color {
		public static int navy = 2130837508;
		private color() {}
	}
	public static final class drawable {
		public static int ic_launcher = 2130968582;
		public static int logo_full = 2130968583;
		public static int logo_icon = 2130968584;
		private drawable() {}
	}
	public static final class style {
		public static int Theme_ElbeMex = 2131296265;
		private style() {}
	}
}
