/*
 * Player kinds; STREAM is the only one defined.
 */
package com.torveza.newsongs;

enum PlayerType {
	STREAM
}
