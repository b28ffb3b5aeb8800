package com.fenvonex.argentinanewspapers;

public class Newspaper {
	// How the lists are sorted: "az" by name, "usage" by counter, anything else by the user's own order
	public static String sortMode = "az";
}
