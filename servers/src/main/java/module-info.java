/**
 * Exports the server package and passes the chassis HTTP API on to its readers.
 */
module com.e1c.chassis.http.servers {
	requires transitive com.e1c.chassis.http;
	requires io.netty.buffer;
	requires io.netty.codec;
	requires io.netty.handler;
	requires org.slf4j;
	exports com.e1c.chassis.http.servers;
}
