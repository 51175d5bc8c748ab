// Stand-in for the module com.e1c.annotations, which no registry serves.
module com.e1c.annotations {
	exports com.e1c.annotations;
}
