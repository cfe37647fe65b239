package quarivia;

public class Worker {
    public Worker(PhoneCore o, int t) { }
}
