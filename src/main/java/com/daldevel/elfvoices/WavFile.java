/*
 * Reads and writes uncompressed WAV files in the fixed 44-byte layout that header builds. A file
 * made by newWavFile gets its header up front, sized from the declared frame count. writeFrames
 * then appends samples through a buffered stream until that count is reached, and close flushes
 * them. A file from openWavFile carries only the parsed format and frame count, with no stream, so
 * close does nothing for it.
 */
package com.daldevel.elfvoices;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A PCM WAV file: newWavFile writes one frame by frame, openWavFile reads the format from a header.
 */
public class WavFile
{
    /**
     * 12 bytes of RIFF header, a 24-byte fmt chunk and the 8-byte data chunk header;
     * FileTransformer and the tests skip this many bytes to reach the samples.
     */
    static final int HEADER_SIZE = 44;

    private File file;
    private int numChannels, validBits, blockAlign;
    private long numFrames, sampleRate, frameCounter;
    private OutputStream oStream;

    private WavFile( File file, int numChannels, long numFrames, int validBits, long sampleRate )
    {
        this.file = file;
        this.numChannels = numChannels;
        this.numFrames = numFrames;
        this.validBits = validBits;
        this.sampleRate = sampleRate;
        // Bytes per frame: bits rounded up to whole bytes, times channels, e.g. 2 channels of 16
        // bits give 4.
        this.blockAlign = numChannels * ( ( validBits + 7 ) / 8 );
    }

    // The canonical 44-byte header: RIFF/WAVE, a 16-byte PCM fmt chunk, then the data chunk's header.
    static byte[] header( int numChannels, long sampleRate, int validBits, long dataSize )
    {
        int blockAlign = numChannels * ( ( validBits + 7 ) / 8 );
        // Offsets: 4 RIFF size (36 plus data, the file length minus 8), 20 format 1 for PCM, 22
        // channels, 24 rate, 28 byte rate, 32 block align, 34 bits, 40 data size; mono 16-bit at
        // 11025 Hz gives a byte rate of 22050.
        return ByteBuffer.allocate( HEADER_SIZE ).order( ByteOrder.LITTLE_ENDIAN )
                .put( "RIFF".getBytes( StandardCharsets.US_ASCII ) ).putInt( (int) ( 36 + dataSize ) )
                .put( "WAVEfmt ".getBytes( StandardCharsets.US_ASCII ) ).putInt( 16 )
                .putShort( (short) 1 ).putShort( (short) numChannels )
                .putInt( (int) sampleRate ).putInt( (int) ( sampleRate * blockAlign ) )
                .putShort( (short) blockAlign ).putShort( (short) validBits )
                .put( "data".getBytes( StandardCharsets.US_ASCII ) ).putInt( (int) dataSize )
                .array( );
    }

    public static WavFile newWavFile( File file, int numChannels, long numFrames, int validBits, long sampleRate ) throws IOException
    {
        WavFile wavFile = new WavFile( file, numChannels, numFrames, validBits, sampleRate );
        wavFile.oStream = new BufferedOutputStream( new FileOutputStream( file ) );
        wavFile.oStream.write( header( numChannels, sampleRate, validBits, numFrames * wavFile.blockAlign ) );
        return wavFile;
    }

    // Reads the canonical header that newWavFile and ExtAudioRecorder write.
    public static WavFile openWavFile( File file ) throws IOException, WavFileException
    {
        byte[] bytes = new byte[ HEADER_SIZE ];
        try ( DataInputStream in = new DataInputStream( new FileInputStream( file ) ) )
        {
            in.readFully( bytes );
        }
        catch ( EOFException e )
        {
            throw new WavFileException( file + " is shorter than a WAV header" );
        }
        ByteBuffer header = ByteBuffer.wrap( bytes ).order( ByteOrder.LITTLE_ENDIAN );
        // The data chunk must start right at offset 36, so a file with any extra chunk before it
        // is rejected.
        if ( !new String( bytes, 0, 4, StandardCharsets.US_ASCII ).equals( "RIFF" )
                || !new String( bytes, 8, 8, StandardCharsets.US_ASCII ).equals( "WAVEfmt " )
                || !new String( bytes, 36, 4, StandardCharsets.US_ASCII ).equals( "data" )
                || header.getShort( 20 ) != 1 )
        {
            throw new WavFileException( file + " is not a PCM WAV file" );
        }
        // Sizes are read unsigned; frames are the data size over the block align, e.g. 6000 bytes
        // of mono 16-bit give 3000 frames.
        return new WavFile( file, header.getShort( 22 ), ( header.getInt( 40 ) & 0xffffffffL ) / header.getShort( 32 ),
                header.getShort( 34 ), header.getInt( 24 ) & 0xffffffffL );
    }

    public long getSampleRate( )
    {
        return sampleRate;
    }

    public long getFramesRemaining( )
    {
        return numFrames - frameCounter;
    }

    // Each value in [-1, 1] becomes a validBits-bit little-endian sample, the channels interleaved.
    public int writeFrames( double[][] buffer, int numFramesToWrite ) throws IOException
    {
        // Full scale for the sample width: 32767 for 16 bits, so 1.0 becomes 32767 and -1.0
        // becomes -32767.
        long max = ( 1L << ( validBits - 1 ) ) - 1;
        int f;
        for ( f = 0 ; f < numFramesToWrite && frameCounter < numFrames ; f ++, frameCounter ++ )
        {
            for ( int c = 0 ; c < numChannels ; c ++ )
            {
                long sample = Math.round( buffer[ c ][ f ] * max );
                for ( int b = 0 ; b < blockAlign / numChannels ; b ++ )
                {
                    // write keeps the low 8 bits, so shifting writes the low byte first; the
                    // signed shift keeps negatives in two's complement, e.g. -2 in 16 bits is
                    // written FE FF.
                    oStream.write( (int) ( sample >> ( 8 * b ) ) );
                }
            }
        }
        return f;
    }

    public void close( ) throws IOException
    {
        if ( oStream != null )
        {
            oStream.close( );
        }
    }

    public void display( )
    {
        System.out.println( "File: " + file );
        System.out.println( "Channels: " + numChannels + ", Frames: " + numFrames );
        System.out.println( "Valid Bits: " + validBits + ", Sample Rate: " + sampleRate );
    }
}
