/*
 * Holds the detection results and formats them as one line of space-separated key=value pairs for
 * diagnostics.
 */
package dev.pelnonex.contentguard.core;

/** Immutable runtime facts used for diagnostics. */
public record CoreInfo(
        String coreName,
        String brand,
        String coreVersion,
        String minecraftVersion,
        String apiVersion,
        String javaVersion,
        boolean folia,
        boolean paperApi,
        boolean nativeSchedulers,
        String adapter) {

    /**
     * Keys come in a fixed order, such as core=Paper brand=papermc:paper up to
     * adapter=PaperSchedulerAdapter, with values inserted as given.
     */
    public String summary() {
        return "core=" + coreName
                + " brand=" + brand
                + " server=" + coreVersion
                + " mc=" + minecraftVersion
                + " api=" + apiVersion
                + " java=" + javaVersion
                + " folia=" + folia
                + " paperApi=" + paperApi
                + " nativeSchedulers=" + nativeSchedulers
                + " adapter=" + adapter;
    }
}
