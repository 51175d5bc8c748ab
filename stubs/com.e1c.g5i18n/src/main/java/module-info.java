// Stand-in for the module com.e1c.g5i18n, which no registry serves.
module com.e1c.g5i18n {
	exports com.e1c.g5.i18n;
}
