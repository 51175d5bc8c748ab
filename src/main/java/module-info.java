/**
 * Exports the API and path packages, re-exports Netty and annotation modules to dependents, and
 * opens the API package reflectively only to the servers module.
 */
module com.e1c.chassis.http {
	requires com.e1c.g5i18n;
	requires transitive com.e1c.annotations;
	requires transitive com.e1c.jcip.annotations;
	requires transitive io.netty.transport;
	requires transitive io.netty.common;
	requires transitive io.netty.codec.http;
	requires org.slf4j;
	exports com.e1c.chassis.http;
	exports com.e1c.chassis.http.path;
	opens com.e1c.chassis.http to com.e1c.chassis.http.servers;
}
