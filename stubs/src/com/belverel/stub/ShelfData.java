/*
 * Keeps a fixed in-memory data set, built in the constructor from a given time: three directory
 * entries, seven users, five categories, 39 books (15 listed plus 24 generated for LIB-0001), six
 * loans and two reservations. Each loan gets an idx counting up from 5001 and ends LOAN_DAYS (14)
 * days after its start, so the loan started two days before now ends twelve days after it.
 * loansOf, loanOf and rental count a loan only while its end is after the time passed in. Lookups
 * filter the lists by ebd, user or book GUID and give the first match or null. The data lives only
 * in this object and nothing is saved.
 */
package com.belverel.stub;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in's small in-memory data set: the directory (two libraries, one store), their users, books,
 * categories, loans/purchases and reservations. Every answer of {@link ShelfServer} is computed from it.
 */
final class ShelfData {
    static final int LOAN_DAYS = 14, LOAN_LIMIT = 3, PURCHASE_DRM_DAYS = 365;

    /** One library (group 03) or store (group 01) of the directory; its server lives at {@code host}/cap/. */
    record Ebd(String guid, String name, String group, String webUrl, String host, boolean landR, String libId) {
        boolean store() { return group.equals("01"); }
    }

    record User(String ebd, String id, String pw, String guid, String name) {}

    record Category(String ebd, String id, String name) {}

    record Reservation(String user, String book) {}

    static final class Book {
        final String ebd, guid, fileType, title, author, publisher, regDate, pubDate, category, intro;
        final int holding;
        final boolean recommended;
        int hits; // loans so far, for the "best" list

        Book(String ebd, String guid, String fileType, String title, String author, String publisher, String regDate,
             String pubDate, String category, int holding, int hits, boolean recommended, String intro) {
            this.ebd = ebd; this.guid = guid; this.fileType = fileType; this.title = title; this.author = author;
            this.publisher = publisher; this.regDate = regDate; this.pubDate = pubDate; this.category = category;
            this.holding = holding; this.hits = hits; this.recommended = recommended; this.intro = intro;
        }
    }

    /** A library loan or a store purchase (the user GUID tells which ebd it belongs to). */
    static final class Loan {
        final int idx;
        final String user, book;
        final LocalDateTime start, end;
        boolean down;

        Loan(int idx, String user, String book, LocalDateTime start, LocalDateTime end) {
            this.idx = idx; this.user = user; this.book = book; this.start = start; this.end = end;
        }
    }

    final List<Ebd> ebds = List.of(
            new Ebd("LIB-0001", "한빛시립도서관", "03", "www.lib1.example", "lib1.example", true, "L001"),
            new Ebd("LIB-0002", "푸른숲작은도서관", "03", "www.lib2.example", "lib2.example", false, "L002"),
            new Ebd("STO-0001", "책마루 전자책방", "01", "www.shop.example", "shop.example", false, "S001"));

    final List<User> users = List.of(
            new User("LIB-0001", "kim", "kim1234", "U-L1-0001", "김하늘"),
            new User("LIB-0001", "lee", "lee1234", "U-L1-0002", "이바다"),
            new User("LIB-0001", "park", "park1234", "U-L1-0003", "박구름"),
            new User("LIB-0002", "choi", "choi1234", "U-L2-0001", "최나무"),
            new User("LIB-0002", "kim", "kim5678", "U-L2-0002", "김별"),
            new User("STO-0001", "kim", "kim0000", "U-ST-0001", "김하늘"),
            new User("STO-0001", "han", "han1234", "U-ST-0002", "한가을"));

    final List<Category> categories = List.of(
            new Category("LIB-0001", "100", "문학"), new Category("LIB-0001", "200", "과학과 기술"),
            new Category("LIB-0001", "300", "생활과 취미"),
            new Category("LIB-0002", "100", "문학"), new Category("LIB-0002", "300", "생활"));

    final List<Book> books = new ArrayList<>();
    final List<Loan> loans = new ArrayList<>();
    final List<Reservation> reservations = new ArrayList<>();
    int nextIdx = 5001;

    ShelfData(LocalDateTime now) {
        b("LIB-0001", "L1B00001", "xdf", "작은 별의 노래", "한가람", "새벽출판", "2024-01-05 10:00", "2023-11-20", "100", 2, 14, true,
                "밤하늘을 올려다보는 아이의 이야기.\n짧은 동화 열두 편.");
        b("LIB-0001", "L1B00002", "xdf", "바다로 가는 길", "서해솔", "파도책방", "2024-02-11 09:30", "2024-01-15", "100", 1, 30, false,
                "섬마을 소년이 처음 뭍으로 나가는 여름.");
        b("LIB-0001", "L1B00003", "olxb", "자바 첫걸음", "고은비", "코드나무", "2023-12-01 14:00", "2023-10-02", "200", 3, 22, false,
                "처음 배우는 사람을 위한 프로그래밍 입문.");
        b("LIB-0001", "L1B00004", "xdf", "산책하는 고양이", "민들레", "달빛문고", "2024-03-20 11:15", "2024-03-01", "300", 1, 41, true,
                "골목을 걷는 고양이의 하루.");
        b("LIB-0001", "L1B00005", "olxb", "별빛 요리책", "장하루", "부엌출판", "2024-04-02 16:45", "2024-03-18", "300", 1, 9, false,
                "늦은 밤에 만드는 간단한 요리 서른 가지.");
        b("LIB-0001", "L1B00006", "xdf", "도시의 나무들", "서해솔", "초록길", "2024-05-10 10:00", "2024-04-25", "200", 2, 17, true,
                "가로수와 공원 나무를 알아보는 안내서.");
        b("LIB-0001", "L1B00007", "xdf", "우리 동네 지도", "지도연구회", "길잡이", "2023-09-09 09:00", "2023-08-01", "300", 0, 0, false,
                "열람 전용 자료입니다.");
        b("LIB-0001", "L1B00008", "olxb", "Cloud Notes", "Mina Park", "Bluebird & Sky", "2024-06-01 08:00", "2024-05-20", "200", 2, 5, false,
                "Short essays on weather and sky.");
        b("LIB-0001", "L1B00009", "xdf", "새들의 아침", "한가람", "새벽출판", "2024-06-15 13:20", "2024-06-01", "100", 1, 3, true,
                "새벽 숲에서 들리는 소리들.");
        b("LIB-0002", "L2B00001", "xdf", "겨울 숲 일기", "나무늘보", "숲길출판", "2024-02-02 10:00", "2024-01-10", "100", 2, 6, true,
                "눈 덮인 숲에서 보낸 한 달.");
        b("LIB-0002", "L2B00002", "olxb", "Green Garden", "Sora Lee", "Leaf Books", "2024-04-04 10:00", "2024-03-30", "300", 1, 2, false,
                "A small guide to balcony plants.");
        b("LIB-0002", "L2B00003", "xdf", "작은 도서관 이야기", "이마을", "마을책방", "2023-11-11 11:00", "2023-10-10", "300", 1, 4, false,
                "마을 사람들이 함께 만든 도서관.");
        b("STO-0001", "S0B00001", "xdf", "여행자의 지도", "정바람", "여행출판", "2024-03-03 10:00", "2024-02-20", "000", 1, 0, false,
                "걸어서 만나는 작은 마을들.");
        b("STO-0001", "S0B00002", "olxb", "Night Market Stories", "Jun Choi", "Lantern House", "2024-05-05 10:00", "2024-04-30", "000", 1, 0, false,
                "Stories told between the stalls.");
        b("STO-0001", "S0B00003", "xdf", "고요한 오후", "윤슬", "물결", "2024-07-07 10:00", "2024-07-01", "000", 1, 0, false,
                "느린 오후를 위한 짧은 글.");
        for (int i = 1; i <= 24; i++) // generated records: the lists and searches of LIB-0001 fill more than one page of 20
            b("LIB-0001", String.format("L1B%05d", 9 + i), i % 3 == 0 ? "olxb" : "xdf", String.format("바람의 기록 %02d", i),
                    "기록관", "새벽출판", String.format("2022-01-%02d 10:00", i), "2021-12-01", String.valueOf(100 * (i % 3 + 1)),
                    1, 0, false, "목록을 채우는 도서 " + i + "권.");

        LocalDateTime t = now.withSecond(0).withNano(0);
        loan("U-L1-0001", "L1B00001", t.minusDays(2));
        loan("U-L1-0001", "L1B00003", t.minusDays(5));
        loan("U-L1-0002", "L1B00002", t.minusDays(1));
        loan("U-L1-0002", "L1B00004", t.minusDays(3));
        loan("U-L1-0002", "L1B00006", t.minusDays(4));
        loan("U-L2-0001", "L2B00001", t.minusDays(6));
        reservations.add(new Reservation("U-L1-0001", "L1B00004"));
        reservations.add(new Reservation("U-L1-0002", "L1B00005"));
    }

    private void b(String ebd, String guid, String ft, String title, String author, String pub, String reg, String pubDate,
                   String cat, int holding, int hits, boolean rec, String intro) {
        books.add(new Book(ebd, guid, ft, title, author, pub, reg, pubDate, cat, holding, hits, rec, intro));
    }

    Loan loan(String user, String book, LocalDateTime start) {
        Loan l = new Loan(nextIdx++, user, book, start, start.plusDays(LOAN_DAYS));
        loans.add(l);
        return l;
    }

    Ebd ebdByHost(String host) {
        return ebds.stream().filter(e -> e.host().equalsIgnoreCase(host)).findFirst().orElse(null);
    }

    Ebd ebdByGuid(String guid) {
        return ebds.stream().filter(e -> e.guid().equals(guid)).findFirst().orElse(null);
    }

    User user(Ebd e, String userGuid) {
        return users.stream().filter(u -> u.ebd().equals(e.guid()) && u.guid().equals(userGuid)).findFirst().orElse(null);
    }

    /** The user of this ebd with that id and password, or null. */
    User login(Ebd e, String id, String pw) {
        return users.stream().filter(u -> u.ebd().equals(e.guid()) && u.id().equals(id) && u.pw().equals(pw))
                .findFirst().orElse(null);
    }

    Book book(Ebd e, String guid) {
        return books.stream().filter(b -> b.ebd.equals(e.guid()) && b.guid.equals(guid)).findFirst().orElse(null);
    }

    Book book(String guid) {
        return books.stream().filter(b -> b.guid.equals(guid)).findFirst().orElse(null);
    }

    List<Book> books(Ebd e) {
        return books.stream().filter(b -> b.ebd.equals(e.guid())).toList();
    }

    /** The user's loans (library) or purchases (store) still running at {@code now}, oldest first. */
    List<Loan> loansOf(User u, LocalDateTime now) {
        return loans.stream().filter(l -> l.user.equals(u.guid()) && l.end.isAfter(now)).toList();
    }

    Loan loanOf(User u, Book b, LocalDateTime now) {
        return loansOf(u, now).stream().filter(l -> l.book.equals(b.guid)).findFirst().orElse(null);
    }

    int rental(Book b, LocalDateTime now) {
        return (int) loans.stream().filter(l -> l.book.equals(b.guid) && l.end.isAfter(now)).count();
    }

    /** User GUIDs waiting for this book, first come first. */
    List<String> queue(Book b) {
        return reservations.stream().filter(r -> r.book().equals(b.guid)).map(Reservation::user).toList();
    }
}
