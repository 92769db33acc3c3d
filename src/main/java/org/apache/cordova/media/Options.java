/*
 * Holds a media option, usage, which starts at 0.
 */
package org.apache.cordova.media;

final class Options
{
    Integer usage = 0;
}
