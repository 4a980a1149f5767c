package model;

/**
 * One entry of the list that content.loader.ItemListHolder keeps (a mediation configuration in the
 * ads SDK this comes from). Only the type is used.
 */
public final class Item {
}
