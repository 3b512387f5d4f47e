/*
 * Fills one RecyclerView row per SignatureInfo. The bind shows the given name, surname and CN
 * taken from the signing certificate's subject, along with the signing time and the issuer. A
 * background task then sets icons and texts for signature validity, certificate validity and
 * revocation. Results of verify() are stored per SignatureInfo in a concurrent map, so a row that
 * is bound again reads the stored flags instead of verifying again. Each bind tags the row view
 * with its SignatureInfo, and every posted UI update compares that tag first. Checked exceptions
 * from reading the certificate are rethrown unchecked through rethrow.
 */
package it.synonor.ciesign.verify;

import android.graphics.drawable.Drawable;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import it.synonor.ciesign.R;
import it.synonor.ciesign.ViewIds;
import it.synonor.ciesign.util.CertificateUtils;
import it.synonor.ciesign.util.ThreadUtils;
import it.synonor.ciesign.widget.CustomTextView;
import it.synonor.disigsdk.SignatureException;
import it.synonor.disigsdk.SignatureInfo;
import it.synonor.disigsdk.SignerVerifier;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.cert.X509CertificateHolder;

public final class SignerInfoAdapter extends RecyclerView.Adapter<SignerInfoAdapter.SignerViewHolder> {
    /**
     * Kept as passed in; its order and size define the rows.
     */
    private final List<SignatureInfo> signerInfos;
    /**
     * Filled only with successful verify() results, and read and written from background tasks.
     */
    private final Map<SignatureInfo, Integer> validityCache = new ConcurrentHashMap<>();

    /**
     * Holds the inflated row; every field lookup goes through its view.
     */
    public static final class SignerViewHolder extends RecyclerView.ViewHolder {
        private final View view;

        public SignerViewHolder(View view) {
            super(view);
            this.view = view;
        }

        public final View getView() {
            return this.view;
        }
    }

    public SignerInfoAdapter(List<? extends SignatureInfo> signerInfos) {
        // The wildcard list is cast to List<SignatureInfo>; the adapter only reads from it.
        this.signerInfos = (List<SignatureInfo>) signerInfos;
    }

    @Override
    public void onBindViewHolder(SignerViewHolder holder, int position) {
        SignatureInfo signerInfo = (SignatureInfo) this.signerInfos.get(position);
        X509Certificate certificate;
        try {
            // A SignatureException here is rethrown unchecked, so the bind fails with that
            // exception.
            certificate = signerInfo.getSigningCertificate();
        } catch (SignatureException e) {
            throw rethrow(e);
        }
        X500Name dn;
        try {
            // The certificate is re-encoded into a spongycastle holder so the subject's RDNs can
            // be queried by attribute type.
            dn = new X509CertificateHolder(certificate.getEncoded()).getSubject();
        } catch (CertificateEncodingException | IOException e) {
            throw rethrow(e);
        }
        ((CustomTextView) holder.getView().findViewById(ViewIds.dateText)).setText("");
        ((CustomTextView) holder.getView().findViewById(ViewIds.signatureText)).setText("");
        ((CustomTextView) holder.getView().findViewById(ViewIds.certificateText)).setText("");
        ((CustomTextView) holder.getView().findViewById(ViewIds.revocationText)).setText("");
        ((ImageView) holder.getView().findViewById(ViewIds.revocationIcon)).setImageDrawable(null);
        // The row's signer, so that a result arriving after the row is bound again is dropped.
        holder.getView().setTag(signerInfo);
        // getRDNs returns an empty array when an attribute is absent, so [0] throws and control
        // goes to the fallback. For example, a subject with a CN but no GIVENNAME shows the whole
        // DN on five lines.
        try {
            RDN dnGivenname = dn.getRDNs(BCStyle.GIVENNAME)[0];
            RDN dnSurname = dn.getRDNs(BCStyle.SURNAME)[0];
            RDN dnCN = dn.getRDNs(BCStyle.CN)[0];
            String givenName = IETFUtils.valueToString(dnGivenname.getFirst().getValue());
            String surname = IETFUtils.valueToString(dnSurname.getFirst().getValue());
            String codFis = IETFUtils.valueToString(dnCN.getFirst().getValue());
            CustomTextView signerText = (CustomTextView) holder.getView().findViewById(ViewIds.signerText);
            StringBuilder sb = new StringBuilder();
            sb.append(givenName);
            sb.append(' ');
            sb.append(surname);
            // Shown as the given name, a space, then the surname.
            signerText.setText(sb.toString());
            // A recycled row may come from the whole-DN display below.
            signerText.setMinLines(0);
            signerText.setMaxLines(Integer.MAX_VALUE);
            CustomTextView codfisText = (CustomTextView) holder.getView().findViewById(ViewIds.codfisText);
            codfisText.setText(String.valueOf(codFis));
            // Set back to visible because the fallback may have hidden this field on a recycled
            // row.
            codfisText.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // Fall back to the full subject DN when the name parts are missing
            String text = dn.toString();
            ((CustomTextView) holder.getView().findViewById(ViewIds.signerText)).setLines(5);
            CustomTextView signerText = (CustomTextView) holder.getView().findViewById(ViewIds.signerText);
            signerText.setText(String.valueOf(text));
            CustomTextView codfisText = (CustomTextView) holder.getView().findViewById(ViewIds.codfisText);
            // Hidden with GONE, so the empty field takes no space in the row.
            codfisText.setVisibility(View.GONE);
        }
        // A null signing time and a formatting failure both lead to the same "not available" text.
        Date signingTime = signerInfo.getSigningTime();
        try {
            if (signingTime != null) {
                // The pattern is day/month/year with a 24-hour time, and it uses the device's
                // default locale and time zone.
                String formattedDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(signingTime);
                CustomTextView dateText = (CustomTextView) holder.getView().findViewById(ViewIds.dateText);
                dateText.setText(formattedDate);
            } else {
                CustomTextView dateText = (CustomTextView) holder.getView().findViewById(ViewIds.dateText);
                dateText.setText("DATA DI FIRMA Non disponibile");
            }
        } catch (Exception e) {
            CustomTextView dateText = (CustomTextView) holder.getView().findViewById(ViewIds.dateText);
            dateText.setText("DATA DI FIRMA Non disponibile");
        }
        // The issuer text is set synchronously on every bind, so it never needs the tag check.
        String issuer = CertificateUtils.getIssuerDn(certificate);
        CustomTextView caText = (CustomTextView) holder.getView().findViewById(ViewIds.caText);
        caText.setText(issuer);
        // verify() runs off the main thread; its results are applied to the row only through
        // view.post.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public final void run() {
                try {
                    // Relaxes StrictMode on the thread running this task, so disk or network use
                    // inside verify is not flagged there.
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                    int flags;
                    // The first bind of a SignatureInfo calls verify. Later binds
                    // read the stored value.
                    if (validityCache.containsKey(signerInfo)) {
                        flags = validityCache.get(signerInfo);
                    } else {
                        flags = signerInfo.verify();
                        validityCache.put(signerInfo, flags);
                    }
                    // A final copy so the posted Runnable can read the flags.
                    final int status = flags;
                    // post runs the update on the UI thread, which owns the row's views.
                    holder.getView().post(new Runnable() {
                        @Override
                        public final void run() {
                            // Compares by identity. If the row was bound to A and then rebound to
                            // B before A's result arrived, the tag is now B and A's update returns
                            // without touching the row.
                            if (holder.getView().getTag() != signerInfo) {
                                return;
                            }
                            Drawable validDrawable = ContextCompat.getDrawable(holder.getView().getContext(), R.drawable.ic_green);
                            Drawable invalidDrawable = ContextCompat.getDrawable(holder.getView().getContext(), R.drawable.ic_red);
                            // status is a bit mask from the signature verification
                            if ((status & SignerVerifier.SIGNATURE_VALID) != 0) {
                                ((ImageView) holder.getView().findViewById(ViewIds.signatureIcon)).setImageDrawable(validDrawable);
                                ((CustomTextView) holder.getView().findViewById(ViewIds.signatureText))
                                        .setText("La firma \u00e8 valida");
                            } else {
                                ((ImageView) holder.getView().findViewById(ViewIds.signatureIcon)).setImageDrawable(invalidDrawable);
                                ((CustomTextView) holder.getView().findViewById(ViewIds.signatureText))
                                        .setText("La firma non \u00e8 valida");
                            }
                            // Checked independently of the signature bit. For example, flags with
                            // only SIGNATURE_VALID set give a green signature line and a red
                            // certificate line.
                            if ((status & SignerVerifier.CERTIFICATE_VALID) != 0) {
                                ((ImageView) holder.getView().findViewById(ViewIds.certificateIcon)).setImageDrawable(validDrawable);
                                ((CustomTextView) holder.getView().findViewById(ViewIds.certificateText))
                                        .setText("Il certificato \u00e8 valido");
                            } else {
                                ((ImageView) holder.getView().findViewById(ViewIds.certificateIcon)).setImageDrawable(invalidDrawable);
                                ((CustomTextView) holder.getView().findViewById(ViewIds.certificateText))
                                        .setText("Il certificato \u00e8 scaduto");
                            }
                            // The revocation line is set only when bit 0x80 is present. The checks
                            // run in order: bit 4 first, then 0x100, then 0x200. When 0x80 is
                            // absent, only the text changes and the icon stays empty.
                            if ((status & SignerVerifier.REVOCATION_KNOWN) != 0) {
                                // Only the first matching state is shown. If REVOCATION_KNOWN is
                                // set but none of the three states is, the revocation text and
                                // icon stay as they were cleared at bind.
                                if ((status & SignerVerifier.NOT_REVOKED) != 0) {
                                    ((ImageView) holder.getView().findViewById(ViewIds.revocationIcon))
                                            .setImageDrawable(validDrawable);
                                    ((CustomTextView) holder.getView().findViewById(ViewIds.revocationText))
                                            .setText("Il certificato non \u00e8 stato revocato");
                                } else if ((status & SignerVerifier.REVOKED) != 0) {
                                    ((ImageView) holder.getView().findViewById(ViewIds.revocationIcon))
                                            .setImageDrawable(invalidDrawable);
                                    ((CustomTextView) holder.getView().findViewById(ViewIds.revocationText))
                                            .setText("Il certificato \u00e8 stato revocato");
                                } else if ((status & SignerVerifier.SUSPENDED) != 0) {
                                    ((ImageView) holder.getView().findViewById(ViewIds.revocationIcon))
                                            .setImageDrawable(invalidDrawable);
                                    ((CustomTextView) holder.getView().findViewById(ViewIds.revocationText))
                                            .setText("Il certificato \u00e8 stato sospeso");
                                }
                            } else {
                                ((CustomTextView) holder.getView().findViewById(ViewIds.revocationText))
                                        .setText("Impossibile stabilire lo stato del certificato");
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure, including one thrown by verify, marks both lines as failed.
                    // Nothing is stored in the map, so the next bind of this signer verifies
                    // again.
                    e.printStackTrace();
                    holder.getView().post(new Runnable() {
                        @Override
                        public final void run() {
                            // Same stale-row check as for a successful result.
                            if (holder.getView().getTag() != signerInfo) {
                                return;
                            }
                            // Only the signature and certificate lines are changed; the revocation
                            // line keeps the empty values set at bind.
                            Drawable invalidDrawable = ContextCompat.getDrawable(holder.getView().getContext(), R.drawable.ic_red);
                            ((ImageView) holder.getView().findViewById(ViewIds.signatureIcon)).setImageDrawable(invalidDrawable);
                            ((CustomTextView) holder.getView().findViewById(ViewIds.signatureText))
                                    .setText("La firma non \u00e8 valida");
                            ((ImageView) holder.getView().findViewById(ViewIds.certificateIcon)).setImageDrawable(invalidDrawable);
                            ((CustomTextView) holder.getView().findViewById(ViewIds.certificateText))
                                    .setText("Impossibile stabilire lo stato del certificato");
                        }
                    });
                }
            }
        });
    }

    @Override
    public SignerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_signature_info, parent, false);
        return new SignerViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.signerInfos.size();
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so no throws clause is required
        // there. The cast is erased at run time, so the original checked exception itself
        // propagates, and the callers' "throw rethrow(e)" lets the compiler treat the statement as
        // ending the method.
        throw (T) thrown;
    }
}
