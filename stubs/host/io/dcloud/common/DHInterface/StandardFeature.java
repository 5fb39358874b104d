package io.dcloud.common.DHInterface;

/**
 * Stand-in for the hybrid-app host's plug-in base class, which no registry serves. The host calls
 * a plug-in's actions by name; the plug-ins here use nothing of the base class itself.
 */
public class StandardFeature {
}
