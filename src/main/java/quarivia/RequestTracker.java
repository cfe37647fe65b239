package quarivia;

public class RequestTracker {
}
