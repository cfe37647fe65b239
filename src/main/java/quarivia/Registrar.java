package quarivia;

public class Registrar {
}
