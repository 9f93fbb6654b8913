/*
 * Checked error openWavFile raises for a short or non-PCM header.
 */
package com.daldevel.elfvoices;

public class WavFileException extends Exception
{
    public WavFileException( String message )
    {
        super( message );
    }
}
