/*
 * Callback taking a long id, an int favorite value and an item index.
 */
package com.calvovia.calvovia.interfaces;

public interface SearchAddRemoveFavoriteInterface {
    void addRemoveFavorite(long examCollegeID,int favorite,int itemIndex);
}
