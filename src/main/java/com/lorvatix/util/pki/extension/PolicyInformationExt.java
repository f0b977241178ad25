package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.ASN1Sequence;
import com.lorvatix.util.pki.asn1.ASN1SequenceExt;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.DisplayText;
import org.bouncycastle.asn1.x509.NoticeReference;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.UserNotice;

import java.util.Vector;

/**
 * <p>
 * PolicyInformation
 * </p>
 */
public class PolicyInformationExt {

    private ASN1SequenceExt seqPolicyQualifierInfo = new ASN1SequenceExt();
    private String id = null;

    /**
     * <p>
     * 构造器
     * </p>
     */
    private PolicyInformationExt(){
    }

    /**
     * @param asnSeq ASN1Sequence
     */
    public PolicyInformationExt(ASN1Sequence asnSeq) {
        // Expects the policy OID at index 0 and, when present, a sequence of qualifiers at index 1.
        this.id = ((DERObjectIdentifier) asnSeq.getObjectAt(0)).getId();
        ASN1Sequence sq = asnSeq.size() > 1 ? (ASN1Sequence) asnSeq.getObjectAt(1) : new ASN1SequenceExt();
        for (int i = 0; i < sq.size(); i++) {
            this.seqPolicyQualifierInfo.addObject(new PolicyQualifierInfo(
                    (ASN1Sequence) sq.getObjectAt(i)));
        }
    }

    /**
     * 构造器
     *
     * @param policyID 政策ID
     */
    public PolicyInformationExt(String policyID) {
        this.id = policyID;
    }

    /**
     * @return OID
     */
    public String GetID() {
        return this.id;
    }

    /**
     * @param index 索引值,从0开始算起
     * @return PolicyQualifierInfo
     */
    public PolicyQualifierInfo GetPolicyQualifierInfo(int index) {
        // Every add path stores PolicyQualifierInfo objects, so this cast holds for elements added
        // through this class.
        return (PolicyQualifierInfo) this.seqPolicyQualifierInfo.getObjectAt(index);
    }

    /**
     * @return int
     */
    public int GetPolicyQualifierInfoCout() {
        return this.seqPolicyQualifierInfo.size();
    }

    /**
     * @param type UserNotice的类型
     * @param organization 机构名称
     * @param noticenum 通知编号列表
     * @param textInfo 说明文本
     */
    public void addPolicyQualifierinfo(int type, String organization,
                                       Vector noticenum, String textInfo) {
        ASN1SequenceExt aspe = new ASN1SequenceExt();
        // The qualifier id is added before the UserNotice, matching the PolicyQualifierInfo layout
        // of an id followed by a qualifier.
        aspe.addObject(PolicyQualifierId.id_qt_unotice);
        aspe.addObject(new UserNotice(new NoticeReference(organization,
                noticenum), new DisplayText(type, textInfo)));
        this.seqPolicyQualifierInfo.addObject(new PolicyQualifierInfo(aspe));
    }

    /**
     * <p>
     * addPolicyQualifierinfo
     * </p>
     *
     * @param str String
     */
    public void addPolicyQualifierinfo(String str) {
        this.seqPolicyQualifierInfo.addObject(new PolicyQualifierInfo(str));
    }

    /**
     * @param organization 机构名称
     * @param noticenum 通知编号列表
     */
    public void addPolicyQualifierinfo(String organization, Vector noticenum) {
        // Same as the three-argument form with no explanatory text.
        this.addPolicyQualifierinfo(organization, noticenum, null);
    }

    /**
     * @param organization 机构名称
     * @param noticenum 通知编号列表
     * @param textInfo 说明文本
     */
    public void addPolicyQualifierinfo(String organization, Vector noticenum,
                                       String textInfo) {
        ASN1SequenceExt sequenceExt = new ASN1SequenceExt();
        sequenceExt.addObject(PolicyQualifierId.id_qt_unotice);
        sequenceExt.addObject(new UserNotice(new NoticeReference(organization,
                noticenum), textInfo));
        this.seqPolicyQualifierInfo.addObject(new PolicyQualifierInfo(sequenceExt));
    }

    /**
     * <p>
     * getSeqPolicyInformation
     * </p>
     *
     * @return ASN1SequenceExt
     */
    public ASN1SequenceExt getSeqPolicyInformation() {
        // The qualifier sequence is left out when it is empty (policyQualifiers is SIZE (1..MAX)).
        ASN1SequenceExt sequenceExtReturn = new ASN1SequenceExt();
        sequenceExtReturn.addObject(new DERObjectIdentifier(this.id));
        if (this.seqPolicyQualifierInfo.size() > 0) {
            sequenceExtReturn.addObject(this.seqPolicyQualifierInfo);
        }
        return sequenceExtReturn;
    }

}
