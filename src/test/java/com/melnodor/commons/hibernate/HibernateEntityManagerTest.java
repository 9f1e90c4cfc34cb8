package com.melnodor.commons.hibernate;

import static org.junit.Assert.assertEquals;

import com.melnodor.commons.dao.IEntityManager;
import com.melnodor.commons.domain.Role;
import com.melnodor.commons.domain.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:test-context.xml")
public class HibernateEntityManagerTest {

    @Autowired
    private IEntityManager entityManager;

    @Autowired
    private PlatformTransactionManager transactionManager;

    private <T> T inTransaction(TransactionCallback<T> callback) {
        return new TransactionTemplate(transactionManager).execute(callback);
    }

    @Test
    public void insertedUserWithRoleIsReadBackById() {
        final Long userId = inTransaction(new TransactionCallback<Long>() {
            public Long doInTransaction(TransactionStatus status) {
                Role role = new Role();
                role.setCode("ROLE_READER");
                entityManager.insert(role);
                User user = new User();
                user.setUsername("reader");
                user.getRoles().add(role);
                return (Long) entityManager.insert(user);
            }
        });
        User user = inTransaction(new TransactionCallback<User>() {
            public User doInTransaction(TransactionStatus status) {
                return entityManager.findById(User.class, userId);
            }
        });
        assertEquals("reader", user.getUsername());
        assertEquals(1, user.getRoles().size());
        assertEquals("ROLE_READER", user.getRoles().get(0).getCode());
    }
}
