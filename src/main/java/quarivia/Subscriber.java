package quarivia;

public class Subscriber {
    void reset() { }
}
