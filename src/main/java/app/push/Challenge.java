/*
 * Immutable value pairing a proof string with the millisecond time it was received.
 * BusinessPushManager keeps these per binding id in its proofs map, and takeProof uses receivedAt
 * to reject proofs older than five minutes.
 */
package app.push;

import java.util.Objects;

public final class Challenge {
    public final String proof;
    public final long receivedAt;

    public Challenge(String proof, long receivedAt) {
        this.proof = proof;
        this.receivedAt = receivedAt;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Challenge)) {
            return false;
        }
        Challenge challenge = (Challenge) obj;
        return Objects.equals(this.proof, challenge.proof) && this.receivedAt == challenge.receivedAt;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(this.receivedAt) + (this.proof.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Challenge(proof=" + this.proof + ", receivedAt=" + this.receivedAt + ")";
    }
}
