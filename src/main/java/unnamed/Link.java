package unnamed;

/**
 * Action of a shortcut.
 */
public final class Link {
}
