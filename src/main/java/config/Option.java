package config;

/**
 * The option handed to content.loader.ItemListHolder with its list (an ad size in the ads SDK this
 * comes from). Only the type is used.
 */
public final class Option {
}
