package quarivia;

/** The type of WpApiServer's requestTracker field, which the server declares and never sets. */
public class RequestTracker {
}
