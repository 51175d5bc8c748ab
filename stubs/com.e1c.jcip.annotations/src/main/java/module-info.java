// Stand-in for the module com.e1c.jcip.annotations, which no registry serves: it hands on to
// net.jcip:jcip-annotations, whose package net.jcip.annotations it reads transitively.
module com.e1c.jcip.annotations {
	requires transitive jcip.annotations;
}
