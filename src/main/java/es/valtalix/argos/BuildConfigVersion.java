package es.valtalix.argos;

/**
 * Nombre de versión de la app como constante propia.
 */
final class BuildConfigVersion {
    /** Nombre de versión. */
    static final String NAME = "1.18.3";

    /**
     * Holds constants only; never instantiated.
     */
    private BuildConfigVersion() {}
}
