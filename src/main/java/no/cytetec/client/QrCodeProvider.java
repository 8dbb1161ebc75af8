package no.cytetec.client;

import no.a.a.util.ChecksumCodec;

public abstract class QrCodeProvider  extends NodContext {
    @Override
    public final String getQrCode() {
        StringBuffer decodedQr = new StringBuffer();
        // Segment order gives character order in the QR code.
        String[] encodedSegments = getEncodedSegments();
        for (int i=0;i<encodedSegments.length;i++)
        {
            // The decode result is cast to char, so only its low 16 bits are kept.
            char decoded = (char) ChecksumCodec.decode(encodedSegments[i]);
            decodedQr.append(decoded);
        }
        return decodedQr.toString();
    }

    /**
     * Each segment is decoded to one character of the QR code.
     *
     * @return  list of encoded qr code segments
     */
    public String[] getEncodedSegments()
    {
        // Subclasses may override this to supply other segments.
        return new String[] {"SAW89OOO26","KKPJIY215C","B5FRRUXKSA","IVMGILK7P4","BGJLR3QZYI","2CDO09FYRO","26TR05196K","TJBK9NYCR2","BRNFRCKF4Q"};
    }


}
