package com.valrovia.tv.data

/** Thrown when pinning into a full favourites list. */
class FavoritesFullException : Exception("favorites full")
