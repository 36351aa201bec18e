package app.smartcard;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.isismtt.ISISMTTObjectIdentifiers;
import org.bouncycastle.asn1.isismtt.x509.AdmissionSyntax;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Das X.509-Zertifikat einer Karte und die daraus gelesenen Angaben.
 */
public class CertificateInfo {

    /**
     * Das Zertifikat
     */
    public final X509Certificate certificate;

    /**
     * Liest das Zertifikat aus seiner DER-Kodierung.
     *
     * @param encoded Das DER-kodierte Zertifikat
     * @throws CertificateException falls die Bytes kein Zertifikat sind
     */
    public CertificateInfo(final byte[] encoded) throws CertificateException {

        certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
    }

    /**
     * Wandelt Bytes in eine Hex-Zeichenkette um.
     *
     * @param bytes Die Bytes
     * @return Zwei Hex-Ziffern je Byte, in Kleinbuchstaben
     */
    public static String toHex(final byte[] bytes) {

        return HexFormat.of().formatHex(bytes);
    }

    /**
     * Liefert den allgemeinen Namen (CN) des Karteninhabers.
     *
     * @return Der CN aus dem Subject des Zertifikats
     */
    public final String getCommonName() {

        final X500Name subject = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
        return IETFUtils.valueToString(subject.getRDNs(BCStyle.CN)[0].getFirst().getValue());
    }

    /**
     * Liefert die Seriennummer des Zertifikats.
     *
     * @return Die Seriennummer als Dezimalzahl
     */
    public final String getSerialNumber() {

        return certificate.getSerialNumber().toString();
    }

    /**
     * Liefert die Telematik-ID, die registrationNumber der Admission-Erweiterung
     * (OID 1.3.36.8.3.3).
     *
     * @return Die Telematik-ID
     */
    public final String getTelematikId() {

        final byte[] extension = certificate.getExtensionValue(ISISMTTObjectIdentifiers.id_isismtt_at_admission.getId());
        final AdmissionSyntax admission = AdmissionSyntax.getInstance(ASN1Sequence.getInstance(ASN1OctetString.getInstance(extension).getOctets()));
        return admission.getContentsOfAdmissions()[0].getProfessionInfos()[0].getRegistrationNumber();
    }
}
