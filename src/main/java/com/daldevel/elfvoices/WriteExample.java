/*
 * Writes a five-second stereo WAV file to the path given as the first argument, with a 400 Hz sine
 * on channel 0 and a 500 Hz sine on channel 1. Samples are produced 100 frames at a time into a
 * reused buffer, and each chunk is handed to WavFile.
 */
package com.daldevel.elfvoices;

import java.io.File;

public class WriteExample
{
    static public void main( String args [ ] )
    {
        int     numChannels = 2,
                validBits   = 16,
                sampleRate  = 44100;

        double  duration    = 5.0,
                f1Hz        = 400.0,
                f2Hz        = 500.0,

                f1Radians   = 2.0 * Math.PI * f1Hz,
                f2Radians   = 2.0 * Math.PI * f2Hz;

        int     s;
        // numFrames is 44100 * 5.0, which gives 220500 frames per channel.
        long    f,
                numFrames = (long) ( sampleRate * duration );

        try
        {
            WavFile wavFile = WavFile.newWavFile(new File(args[0]), numChannels, numFrames, validBits, sampleRate);

            // Create a buffer of 100 frames
            double[][] buffer = new double[ numChannels ][ 100 ];

            f = 0;

            while ( f < numFrames )
            {
                // Find out how many frames we need to write.
                long framesRemaining = wavFile.getFramesRemaining();
                // This caps each chunk at the buffer's 100 columns.
                int framesToWrite = framesRemaining > 100 ? 100 : (int) framesRemaining;

                // Fill the buffer, one tone per channel
                for ( s = 0 ; s < framesToWrite ; s ++, f++ )
                {
                    // The phase uses the running frame index f rather than s, so the wave
                    // continues across chunk boundaries. At 400 Hz and 44100 Hz, one cycle spans
                    // 110.25 frames.
                    buffer[ 0 ][ s ] = Math.sin( f1Radians * f / sampleRate );
                    buffer[ 1 ][ s ] = Math.sin( f2Radians * f / sampleRate );
                }

                // Write the buffer
                wavFile.writeFrames( buffer, framesToWrite );
            }

            wavFile.close( );
        }
        catch ( Exception e )
        {
            // Any failure, including a missing args[0], is printed and ends main.
            System.err.println( e );
        }
    }
}
